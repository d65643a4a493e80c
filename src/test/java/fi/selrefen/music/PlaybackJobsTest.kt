/*
 * Robolectric tests that drive the app through AppRunner with a script of JSON steps and then
 * assert on the lines it prints. A step can declare media or pages, call a plugin method, wait
 * some milliseconds, tap a notification button by its title, pass in an FFT capture or fire a
 * lifecycle event. The printed lines are plugin resolves and rejects, JS events and messages sent
 * to the server. The list extensions match lines by prefix, and after() limits the search to what
 * followed a given line, which is how the tests check order.
 */
package fi.selrefen.music

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URLEncoder

/** Asserts that a printed line starts with [prefix]. */
fun List<String>.has(prefix: String) = assertTrue("no \"$prefix\" in:\n" + joinToString("\n"), any { it.startsWith(prefix) })
fun List<String>.hasNo(prefix: String) = assertTrue("\"$prefix\" in:\n" + joinToString("\n"), none { it.startsWith(prefix) })
/** The lines printed after the last one that starts with [prefix]. */
fun List<String>.after(prefix: String) = drop(indexOfLast { it.startsWith(prefix) } + 1)

/**
 * ${'$'} puts a literal $ into the raw string, so the keys read $SERVER/...; the waits below are
 * sized against the 1500 values, and for example 3600 outlasts both entries together.
 */
const val MEDIA = """{"media":{"${'$'}SERVER/music/stream/1":1500,"${'$'}SERVER/music/stream/2":1500}}"""
/**
 * The only "true" in this string is play, which setQueueWithoutPlayOnlyStoresTheQueue relies on
 * when it replaces it with false.
 */
const val QUEUE = """{"call":"setQueue","data":{"index":0,"play":true,"items":[{"trackId":1,"kind":"server","title":"One"},{"trackId":2,"kind":"upload","title":"Two"}]}}"""

fun call(method: String, data: String = "{}") = """{"call":"$method","data":$data}"""
fun wait(ms: Int) = """{"wait":$ms}"""

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @Test fun startConnectsThePluginToThePlaybackService() {
        val out = AppRunner().run(listOf(MEDIA, QUEUE, wait(800)))
        out.has("resolve setQueue")
        out.has("""event advanced {"index":0,"trackId":1}""")
        out.has("""event state {"state":"playing"}""")
        out.has("event timeupdate")
    }

    @Test fun queuePlaysThroughToEnded() {
        val out = AppRunner().run(listOf(MEDIA, QUEUE, wait(3600)))
        out.has("""event advanced {"index":1,"trackId":2}""")
        out.after("event advanced").has("""event state {"state":"playing"}""")
        out.after("""event state {"state":"playing"}""").has("event ended")
    }

    @Test fun eachKindResolvesInTurnAndAFailedResolveMovesOn() {
        val runner = AppRunner()
        val s = runner.server.url
        // A soundcloud item with canProxy plays through the server's proxy-stream with its page
        // URL encoded, so its media entry must use exactly this URL.
        val proxied = "$s/music/proxy-stream?url=" + URLEncoder.encode("$s/p/c", "UTF-8")
        val items = listOf("""{"kind":"youtube","url":"$s/p/a"}""", """{"kind":"source","url":"$s/p/b"}""",
            """{"kind":"soundcloud","url":"$s/p/c","canProxy":true}""", """{"kind":"source","url":"$s/p/d"}""",
            """{"kind":"other","url":"$s/e.mp3"}""", """{"kind":"other","url":"$s/missing.mp3"}""")
        val out = runner.run(listOf(
            """{"page":{"/p/a":"<p><audio controls src=\"/a.mp3\"></audio></p>"}}""",
            """{"source":{"$s/p/b":"$s/b.mp3"}}""",
            """{"media":{"$s/a.mp3":300,"$s/b.mp3":300,"$proxied":300,"$s/e.mp3":300}}""",
            call("setQueue", """{"index":0,"play":true,"items":[${items.joinToString(",")}]}"""), wait(4000)))
        // There are six items and four registered media: exactly four items reach playing, the
        // other two each end in one of the asserted errors, and the queue still reaches index 5,
        // where trackId is null because these items carry none.
        assertEquals(4, out.count { it == """event state {"state":"playing"}""" })
        out.has("""event error {"message":"HTTP 404"}""")
        out.has("""event advanced {"index":5,"trackId":null}""")
        out.has("""event error {"message":"ERROR_CODE_IO_UNSPECIFIED: Source error | """)
    }

    @Test fun setQueueWithoutPlayOnlyStoresTheQueue() {
        // Without play, the queue waits at index 0 and announces nothing; next then moves it to
        // index 1 and reports that.
        val out = AppRunner().run(listOf(MEDIA, QUEUE.replace("true", "false"), wait(600), call("next"), wait(600)))
        out.hasNo("""event advanced {"index":0""")
        out.has("""event advanced {"index":1,"trackId":2}""")
    }

    @Test fun transportReachesThePlayer() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val out = AppRunner().run(listOf(MEDIA, QUEUE, wait(600), call("pause"), call("seek", """{"position":0.5}"""),
            call("setVolume", """{"value":0.5}"""), wait(600), call("play"), wait(300), call("next"), wait(600),
            call("prev"), wait(600), call("prev"), wait(100), call("stop"), wait(1000)))
        // setVolume reaches MediaPlayer through the ExoPlayer stub, which sets both channels to
        // the same value.
        assertEquals(0.5f, shadowOf(player).leftVolume)
        out.after("resolve pause").has("""event state {"state":"paused"}""")
        out.after("resolve seek").has("""event timeupdate {"position":0.5,""")
        out.after("resolve play").has("""event state {"state":"playing"}""")
        out.after("resolve next").has("""event advanced {"index":1,"trackId":2}""")
        // after() uses the last resolve prev, which is sent at index 0 after the first prev came
        // back from index 1, and that last prev produces ended.
        out.after("resolve prev").has("event ended")
        // A 1000 ms wait after stop with no timeupdate shows that position reports have stopped.
        out.after("resolve stop").hasNo("event timeupdate")
    }

    @Test fun notificationPreviousAndNextMoveTheQueue() {
        val out = AppRunner().run(listOf(MEDIA, QUEUE, wait(600), """{"tap":"Next"}""", wait(600), """{"tap":"Previous"}""", wait(300)))
        out.has("""event advanced {"index":1,"trackId":2}""")
        out.after("""event advanced {"index":1""").has("""event advanced {"index":0,"trackId":1}""")
    }

    @Test fun fftCapturesReachJs() {
        val out = AppRunner().run(listOf(MEDIA, QUEUE, wait(600), """{"fft":[1,2,3]}"""))
        // AQID is the base64 encoding of the bytes 1, 2, 3.
        out.has("""event fft {"data":"AQID""")
    }

    @Test fun batteryAndAppVersion() {
        val app = RuntimeEnvironment.getApplication()
        val out = AppRunner().run(listOf(call("getBatteryStatus"), call("requestBatteryExemption"), call("getAppVersion")))
        out.has("""resolve getBatteryStatus {"supported":true,"ignoring":false}""")
        out.has("""resolve requestBatteryExemption {"requested":true}""")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        out.has("""resolve getAppVersion {"version":"1.0","versionCode":1}""")
    }

    @Test fun batteryPromptFallsBackToAppDetails() {
        val app = RuntimeEnvironment.getApplication()
        // checkActivities(true) makes startActivity fail for any intent that nothing resolves, so
        // only the registered app-details intent can start, and the plugin reports requested
        // false.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:fi.selrefen.music")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" } })
        val out = AppRunner().run(listOf(call("requestBatteryExemption")))
        out.has("""resolve requestBatteryExemption {"requested":false}""")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun destroyClearsPresenceAndReleasesTheController() {
        val out = AppRunner().run(listOf(MEDIA, call("enableAuthority", """{"username":"alice"}"""), wait(800), QUEUE, wait(800),
            """{"lifecycle":"destroy"}""", wait(1000)))
        // Destroy clears presence with np clear, and the absence of any event after that shows the
        // controller was released.
        out.has("""server <- np {"title":"One"""")
        out.after("""server <- np {"title":"One"""").has("""server <- np {"clear":true}""")
        out.after("""server <- np {"clear":true}""").hasNo("event ")
    }
}
