// Stand-in for NewPipe Extractor's downloader classes (not served here): the extractor fetches pages
// through the app's Downloader.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response

    fun get(url: String): Response = execute(Request("GET", url))
}

/**
 * Has no headers or body, unlike NewPipe's Request.
 */
class Request(val httpMethod: String, val url: String)

/** [latestUrl]: the URL the body came from, after redirects. */
class Response(val responseCode: Int, val responseBody: String?, val latestUrl: String)
