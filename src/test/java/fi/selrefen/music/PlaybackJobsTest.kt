package fi.selrefen.music

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Asserts that a printed line starts with [prefix]. */
fun List<String>.has(prefix: String) = assertTrue("no \"$prefix\" in:\n" + joinToString("\n"), any { it.startsWith(prefix) })
fun List<String>.hasNo(prefix: String) = assertTrue("\"$prefix\" in:\n" + joinToString("\n"), none { it.startsWith(prefix) })

const val MEDIA = """{"media":{"${'$'}SERVER/music/stream/1":1500,"${'$'}SERVER/music/stream/2":1500}}"""
const val QUEUE = """{"call":"setQueue","data":{"index":0,"play":true,"items":[{"trackId":1,"kind":"server","title":"One"},{"trackId":2,"kind":"upload","title":"Two"}]}}"""

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @Test fun startConnectsThePluginToThePlaybackService() {
        val out = AppRunner().run(listOf(MEDIA, QUEUE, """{"wait":800}"""))
        out.has("resolve setQueue")
        out.has("""event advanced {"index":0,"trackId":1}""")
        out.has("""event state {"state":"playing"}""")
        out.has("event timeupdate")
    }
}
