// The start: runs the app under Robolectric (Android's stand-in host) from a script, doing the part of
// Android, the web app and the system UI, and prints what happens. Script steps and output: README.md.
package fi.selrefen.music

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class AppRunner(clockOffsetMs: Long = 0) {
    companion object {
        val EVENTS = listOf("state", "advanced", "timeupdate", "error", "ended", "devCmd", "remoteDevState", "session", "fft")
    }

    val server = MusicServer(clockOffsetMs)
    val output = ArrayList<String>()
    private val app = RuntimeEnvironment.getApplication()
    // Android creates the service when the plugin's controller binds to it.
    private val service = Robolectric.buildService(PlaybackService::class.java).create().get().also {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), it.onBind(null))
        Bridge.config = JSONObject().put("plugins", JSONObject().put("NativeAudio", JSONObject().put("serverUrl", server.url)))
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val deviceId = SyncSocket(app).deviceId

    init {
        val plugin = activity.get().bridge.plugins.getValue("NativeAudio")
        for (event in EVENTS) plugin.addListener(event) { print("event $event $it") }
    }

    private fun print(line: String) { output += line; println(line) }

    /** Runs the script's lines in order, then stops the server; returns everything printed. */
    fun run(script: List<String>): List<String> {
        for (line in script) if (line.isNotBlank()) step(JSONObject(line.replace("\$SERVER", server.url).replace("\$DEVICE", deviceId)))
        settle()
        thread { server.stop() }
        return output
    }

    private fun step(s: JSONObject) {
        when {
            s.has("call") -> {
                val name = s.getString("call")
                activity.get().bridge.callPluginMethod("NativeAudio", PluginCall(name, JSObject(s.optJSONObject("data")?.toString() ?: "{}")) { data, error ->
                    print(if (error == null) "resolve $name $data" else "reject $name $error")
                })
            }
            s.has("wait") -> { var left = s.getLong("wait"); while (left > 0) { val ms = minOf(left, 50L); Thread.sleep(ms); shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS); drain(); left -= ms } }
            s.has("media") -> s.getJSONObject("media").let { m -> m.keys().forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(m.getInt(it), 100)) } }
            s.has("page") -> s.getJSONObject("page").let { m -> m.keys().forEach { server.page(it, m.getString(it)) } }
            s.has("source") -> s.getJSONObject("source").let { m -> m.keys().forEach { server.source(it, m.getString(it)) } }
            s.has("server") -> server.send(s.getString("server"), s.optJSONObject("data")?.toString())
            s.has("tap") -> {
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val action = shadowOf(nm).allNotifications.flatMap { it.actions.orEmpty().toList() }.lastOrNull { it.title == s.getString("tap") }
                if (action == null) print("no action ${s.getString("tap")}") else action.actionIntent.send()
            }
            s.has("fft") -> {
                val bytes = s.getJSONArray("fft").let { a -> ByteArray(a.length()) { a.getInt(it).toByte() } }
                Shadow.extract<ShadowVisualizer>(service.visualizer).apply {
                    setSource(object : ShadowVisualizer.VisualizerSource { override fun getFft(fft: ByteArray): Int { bytes.copyInto(fft); return 0 } })
                    triggerDataCapture()
                }
            }
            s.has("lifecycle") -> when (s.getString("lifecycle")) {
                "pause" -> activity.pause()
                "resume" -> activity.resume()
                "destroy" -> activity.pause().stop().destroy()
            }
        }
        settle()
    }

    /** Runs what is due now on the main thread and prints what the server received. */
    private fun settle() { shadowOf(Looper.getMainLooper()).idle(); drain() }

    private fun drain() {
        while (true) { val (event, data) = server.received.poll() ?: break; print("server <- $event $data") }
    }
}

/** `mvn -q test -Dtest=RunApp -Drun=SCRIPT`: the app's start, not a test of the suite. */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() { AppRunner().run(File(System.getProperty("run")).readLines()) }
}
