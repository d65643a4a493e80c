// Stand-in for AndroidX media3's session classes (media3 is not served here): a MediaSessionService
// hands its MediaSession to controllers that bind to it; a MediaController drives that session's player.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class SessionToken(@Suppress("unused") context: Context, val componentName: ComponentName)

class MediaSession private constructor(val player: Player) {
    class Builder(@Suppress("unused") context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    class ControllerInfo internal constructor()

    /**
     * Does nothing here; in media3, release() frees the session and disconnects its controllers.
     */
    fun release() {}
}

abstract class MediaSessionService : Service() {
    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService"
    }

    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    inner class SessionBinder : Binder() {
        fun session() = onGetSession(MediaSession.ControllerInfo())
    }

    override fun onBind(intent: Intent?): IBinder? = SessionBinder()
}

/** Drives the player of the session it connected to; release() ends only this connection. */
class MediaController private constructor(private val player: Player, private val disconnect: () -> Unit) : Player by player {
    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val session = (service as MediaSessionService.SessionBinder).session()
                    if (session == null) future.setException(SecurityException("Session rejected the connection"))
                    else future.set(MediaController(session.player) { context.unbindService(this) })
                }
                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            context.bindService(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.componentName), connection, Context.BIND_AUTO_CREATE)
            return future
        }
    }

    /**
     * Every Player call here goes straight to the session's player, listeners included; a media3
     * controller keeps its own copy of the player state, synced with the session.
     */
    private val added = ArrayList<Player.Listener>()

    override fun addListener(listener: Player.Listener) { added += listener; player.addListener(listener) }

    override fun release() { added.forEach { player.removeListener(it) }; disconnect() }
}
