/*
 * Runs the NewPipe extractor's page fetches through the shared OkHttpClient and hands back the
 * status, the body text and the final URL after any redirects.
 */
package fi.selrefen.music

import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** The extractor's page fetches, over the app's shared HTTP client. */
class NewPipeDownloader(private val client: OkHttpClient) : Downloader() {
    override fun execute(request: Request): Response {
        val req = okhttp3.Request.Builder().url(request.url).method(request.httpMethod, null).build()
        // The body is read inside use, so the OkHttp response is closed before this returns; a
        // response without a body gives null.
        return client.newCall(req).execute().use { resp ->
            Response(resp.code, resp.body?.string(), resp.request.url.toString())
        }
    }
}
