/*
 * Owns the single ExoPlayer and the MediaSession that every connecting controller receives, and
 * keeps a playback notification in step with the player. Each change of isPlaying rebuilds the
 * notification: while playing, the service runs in the foreground; otherwise it detaches, and the
 * notification stays up as an ordinary one. Notification taps and FFT captures leave through two
 * static callbacks in the companion that are set from outside, so this class holds no reference to
 * whoever receives them. The Visualizer on the player's audio session is optional and is null when
 * it cannot be created.
 */
package fi.selrefen.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.audiofx.Visualizer
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Holds the one player and its media session, which the plugin's MediaController connects to.
 * Posts the playback notification (Previous/Next go to the transport handler) and feeds FFT captures
 * of the player's audio to the FFT sink.
 */
class PlaybackService : MediaSessionService() {

    companion object {
        private const val CHANNEL = "playback"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_ACTION = "action"
        /**
         * Volatile so that a handler set on one thread is seen by the broadcast and capture
         * callbacks; while a handler is null, taps and captures are dropped silently.
         */
        @Volatile private var transport: ((String) -> Unit)? = null
        @Volatile private var fftSink: ((ByteArray) -> Unit)? = null

        fun setTransport(handler: ((String) -> Unit)?) { transport = handler }
        fun setFftSink(sink: ((ByteArray) -> Unit)?) { fftSink = sink }
    }

    /** Receives the notification's Previous/Next taps ("prev"/"next"). */
    class TransportReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the action extra is ignored.
            intent.getStringExtra(EXTRA_ACTION)?.let { transport?.invoke(it) }
        }
    }

    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSession
    var visualizer: Visualizer? = null
        private set

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        session = MediaSession.Builder(this, player).build()
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) = showNotification()
        })
        notifications().createNotificationChannel(NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW))
        // Capturing needs the RECORD_AUDIO permission; without it the app plays with no visualizer.
        visualizer = try {
            Visualizer(player.audioSessionId).apply {
                // 128 bytes per capture, which is also the length of each FFT array handed to the
                // sink.
                captureSize = 128
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer?, waveform: ByteArray?, samplingRate: Int) {}
                    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                        if (fft != null) fftSink?.invoke(fft)
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                enabled = true
            }
        } catch (e: RuntimeException) {
            // The player keeps working without a visualizer; visualizer stays null, which callers
            // must allow for.
            Log.w("PlaybackService", "no visualizer: ${e.message}"); null
        }
    }

    private fun notifications() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    private fun transportAction(action: String, title: String, requestCode: Int): Notification.Action {
        val i = Intent(this, TransportReceiver::class.java).putExtra(EXTRA_ACTION, action)
        // Each button needs its own request code: PendingIntents whose intents differ only in
        // extras count as the same one, so with one shared code FLAG_UPDATE_CURRENT would give
        // Previous and Next the same extras.
        val pi = PendingIntent.getBroadcast(this, requestCode, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(Icon.createWithResource(this, R.mipmap.ic_launcher), title, pi).build()
    }

    private fun showNotification() {
        val md = player.currentMediaItem?.mediaMetadata
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(md?.title)
            .setContentText(md?.artist)
            .addAction(transportAction("prev", "Previous", 1))
            .addAction(transportAction("next", "Next", 2))
            .build()
        // startForeground runs on every rebuild while playing, which also updates the notification
        // already shown under NOTIFICATION_ID.
        if (player.isPlaying) startForeground(NOTIFICATION_ID, n)
        else {
            // DETACH keeps the notification up after the service leaves the foreground, and notify
            // then replaces it with the paused content.
            stopForeground(STOP_FOREGROUND_DETACH)
            notifications().notify(NOTIFICATION_ID, n)
        }
    }

    override fun onDestroy() {
        // The visualizer and the session both depend on the player, so the player is released
        // last.
        visualizer?.release()
        session.release()
        player.release()
        super.onDestroy()
    }
}
