// Stand-in for AndroidX media3's MediaItem and MediaMetadata (media3 is not served here).
package androidx.media3.common

import android.net.Uri

/**
 * Unlike media3, where the URI sits in localConfiguration as a Uri, this stub keeps it as a plain
 * String field.
 */
class MediaItem private constructor(val uri: String?, val mediaMetadata: MediaMetadata) {
    class Builder {
        private var uri: String? = null
        private var metadata = MediaMetadata.Builder().build()
        fun setUri(uri: String?) = apply { this.uri = uri }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(uri, metadata)
    }
}

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?, val artworkUri: Uri?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var artworkUri: Uri? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setArtworkUri(artworkUri: Uri?) = apply { this.artworkUri = artworkUri }
        fun build() = MediaMetadata(title, artist, artworkUri)
    }
}
