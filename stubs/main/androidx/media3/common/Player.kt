// Stand-in for AndroidX media3's Player (media3 is not served here): the members this app uses,
// with media3's state values.
package androidx.media3.common

interface Player {
    /**
     * Only three callbacks exist here, while media3's Listener has many more, such as
     * onMediaItemTransition.
     */
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }

    val playbackState: Int
    val isPlaying: Boolean
    var playWhenReady: Boolean
    var volume: Float
    val currentPosition: Long
    /** Milliseconds, or a negative value while unknown. */
    val duration: Long
    val currentMediaItem: MediaItem?

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun release()
}
