// Stand-in for NewPipe Extractor (not served here): every http(s) page has one plain service, whose
// streams are the audio links of the page; pages are fetched through the Downloader given to init().
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    lateinit var downloader: Downloader
        private set

    @JvmStatic fun init(d: Downloader) { downloader = d }

    @JvmStatic fun getServiceByUrl(url: String): StreamingService {
        // Any http(s) URL passes; NewPipe needs one its services recognize.
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw ExtractionException("No service can handle the url = \"$url\"")
        return StreamingService
    }
}

/** The one plain service of this stand-in. */
object StreamingService

class ExtractionException(message: String) : Exception(message)
