// Stand-in for NewPipe Extractor's StreamInfo and AudioStream (not served here): a page's audio
// streams are its <audio src> and <source src> links; their bitrates are unknown (-1).
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import java.io.IOException
import java.net.URI

class AudioStream(val content: String?, val averageBitrate: Int = -1, val bitrate: Int = -1)

class StreamInfo private constructor(val audioStreams: List<AudioStream>) {
    companion object {
        private val LINK = Regex("""<(?:audio|source)\b[^>]*\bsrc\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

        /**
         * The service is ignored; NewPipe extracts with that service's own extractor.
         */
        @JvmStatic fun getInfo(@Suppress("UNUSED_PARAMETER") service: StreamingService, url: String): StreamInfo {
            val page = NewPipe.downloader.get(url)
            if (page.responseCode !in 200..299) throw IOException("HTTP ${page.responseCode} for $url")
            val base = URI.create(page.latestUrl)
            return StreamInfo(LINK.findAll(page.responseBody.orEmpty()).map { AudioStream(base.resolve(it.groupValues[1]).toString()) }.toList())
        }
    }
}
