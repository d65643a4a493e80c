// Stand-in for AndroidX media3's ExoPlayer (media3 is not served here): a Player that hands the
// work on to android.media.MediaPlayer. Listeners are called on the thread that created it.
package androidx.media3.exoplayer

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

class ExoPlayer private constructor() : Player {
    class Builder(@Suppress("unused") private val context: Context) {
        fun build() = ExoPlayer()
    }

    private val mp = MediaPlayer()
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var prepared = false
    private var startAt = 0L
    private var seekingTo = -1L
    private var wasPlaying = false

    val audioSessionId: Int get() = mp.audioSessionId
    override var currentMediaItem: MediaItem? = null; private set
    override var playbackState = Player.STATE_IDLE; private set
    override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    override var playWhenReady = false
        set(value) {
            field = value
            if (playbackState == Player.STATE_READY) { if (value) mp.start() else mp.pause() }
            changed()
        }
    override var volume = 1f
        set(value) { field = value; mp.setVolume(value, value) }
    // As in media3, a seek's target is the position until the seek completes.
    override val currentPosition get() = if (!prepared) startAt else if (seekingTo >= 0) seekingTo else mp.currentPosition.toLong()
    override val duration get() = if (prepared) mp.duration.toLong() else Long.MIN_VALUE + 1 // media3's C.TIME_UNSET

    init {
        mp.setOnPreparedListener {
            prepared = true
            if (startAt > 0) seekTo(startAt)
            if (playWhenReady) mp.start()
            changed(Player.STATE_READY)
        }
        mp.setOnSeekCompleteListener { seekingTo = -1 }
        mp.setOnCompletionListener { changed(Player.STATE_ENDED) }
        mp.setOnErrorListener { _, what, extra ->
            fail(PlaybackException("MediaPlayer error $what ($extra)", null, PlaybackException.ERROR_CODE_UNSPECIFIED)); true
        }
    }

    /** Moves to [state] and tells the listeners what changed, state first, as media3 does. */
    private fun changed(state: Int = playbackState) {
        if (state != playbackState) { playbackState = state; listeners.forEach { it.onPlaybackStateChanged(state) } }
        val now = isPlaying
        if (now != wasPlaying) { wasPlaying = now; listeners.forEach { it.onIsPlayingChanged(now) } }
    }

    private fun fail(error: PlaybackException) {
        reset()
        listeners.forEach { it.onPlayerError(error) }
    }

    private fun reset() {
        prepared = false; startAt = 0; seekingTo = -1
        mp.reset()
        changed(Player.STATE_IDLE)
    }

    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }
    /**
     * Here a new item drops the player back to STATE_IDLE, so prepare() must be called again;
     * media3 instead has a prepared player go on to prepare the new item.
     */
    override fun setMediaItem(mediaItem: MediaItem) { currentMediaItem = mediaItem; reset() }

    override fun prepare() {
        val uri = currentMediaItem?.uri ?: return
        if (playbackState != Player.STATE_IDLE) return
        try {
            mp.setDataSource(uri)
            mp.prepareAsync()
            changed(Player.STATE_BUFFERING)
        } catch (e: Exception) {
            fail(PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
        }
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }
    override fun stop() { reset() }

    override fun seekTo(positionMs: Long) {
        if (!prepared) { startAt = positionMs; return }
        seekingTo = positionMs
        mp.seekTo(positionMs.toInt())
        if (playbackState == Player.STATE_ENDED) {
            if (playWhenReady) mp.start()
            changed(Player.STATE_READY)
        }
    }

    override fun setPlaybackSpeed(speed: Float) {
        // A speed set while the player is not playing is dropped here; media3 keeps it for later
        // playback.
        if (isPlaying) mp.playbackParams = PlaybackParams().setSpeed(speed)
    }

    override fun release() { listeners.clear(); mp.release() }
}
