package fi.selrefen.music

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.MoreExecutors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Capacitor surface for native playback and device/session sync. Emits to JS: state, advanced,
 * timeupdate, error, ended, devCmd, remoteDevState, session, fft.
 *
 * Transport buttons from the notification reach this plugin through PlaybackService's transport handler.
 */

@CapacitorPlugin(name = "NativeAudio")
class NativeAudioPlugin : Plugin() {

    /**
     * Queue, index and session state are read and changed on this handler's thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread: resolves for the current item run one at a time, in order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val base by lazy { config.getString("serverUrl", "https://music-server.example") }
    private var deviceLabel = "Phone"

    private val http by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private var controller: MediaController? = null
    private var socket: SyncSocket? = null
    private var username: String? = null

    private val queue = ArrayList<QEntry>()
    private var index = -1
    private var activeId: String? = null
    private var alsoIds: List<String> = emptyList()

    // Sync host state — deviceCount gates the 2s dev:state heartbeat; inSession gates whether the
    // native app publishes playback as the host / applies remote playback as a follower.
    private var deviceCount = 1
    private var inSession = false
    private var sessionHost: String? = null
    private var presenceShare = true

    // Set true while we're applying a remote (follower) update — keeps the player listener from
    // echoing our own seek/play back into a leader broadcast. Reset per-track on user seek/skip.
    @Volatile private var applyingRemote = false
    private var applyingResetTask: Runnable? = null

    // Session v2 state: playback follows a shared anchor on the server clock.
    private var v2Key: String? = null          // key of the item playing in v2 mode
    private var v2LastAnchor: JSONObject? = null // last {item, anchor} frame
    private var sessionV2 = false // v2 session mode enabled
    private var v2Playing = true // this device's participant.playing — respect solo pause
    private var pendingSeek = -1.0 // position to seek to once the next item's media is ready
    private var v2Arming = false // item is armed: report ready and wait for the shared start
    private var v2ArmKey: String? = null // key echoed back in s:ready
    private var v2SettleUntil = 0L // after a hard correction, skip drift correction until this uptime
    private val v2Errs = ArrayDeque<Double>() // recent desired−position errors for a smooth rate trim
    private var lastNpKey: String? = null // last presence fingerprint sent (dedup)

    private var devSoon: Runnable? = null
    private var posLoop: Runnable? = null

    private data class QEntry(
        val trackId: Long?,
        val kind: String,            // "youtube" | "server" | "upload" | "source" | "soundcloud"
        val id: String?,
        val url: String?,            // source URL (youtube/soundcloud/source)
        val canProxy: Boolean,       // allows the proxy-stream fallback
        val title: String?,
        val artist: String?,
        val thumbnail: String?,
        val duration: Double?,
        val devState: JSONObject?,   // authority queue-item template (base for our dev:state)
        val syncControl: JSONObject? // sync-item template (base for our sync:control)
    )

    private fun current(): QEntry? = queue.getOrNull(index)
    private fun myId(): String? = socket?.deviceId
    /**
     * Both null never counts as active.
     */
    private fun isActive(): Boolean = activeId != null && activeId == myId()
    private fun isFollower(): Boolean = myId()?.let { it in alsoIds } ?: false
    /**
     * Host only while in a session whose host matches this username.
     */
    private fun isHost(): Boolean = inSession && sessionHost != null && sessionHost == username

    override fun load() {
        // Must run before any resolve; the extractor then uses the shared HTTP client.
        NewPipe.init(NewPipeDownloader(http))

        // Pre-warm the extractor with a known video so the first real resolve isn't cold.
        prefetchIo.execute { runCatching { resolveNewPipe("https://www.youtube.com/watch?v=jNQXAC9IVRw") } }

        // Notification transport buttons: v2 asks the session to skip, otherwise skip locally.
        PlaybackService.setTransport { action -> main.post {
            // In v2 the server moves the shared queue. Nothing advances locally here.
            if (sessionV2) {
                socket?.emit(if (action == "next") "s:next" else "s:prev")
            } else {
                advance(if (action == "next") 1 else -1)
            }
        } }
        PlaybackService.setFftSink { bytes ->
            emitJs("fft", JSObject().put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }

        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        // Runs when the controller connects. The position loop starts only after the controller
        // exists.
        future.addListener({
            val c = future.get()
            c.addListener(playerListener)
            controller = c
            startPosLoop()
        }, MoreExecutors.directExecutor())
    }

    // ---------- JS-callable ----------

    @PluginMethod
    fun enableAuthority(call: PluginCall) {
        username = call.getString("username")
        deviceLabel = call.getString("label") ?: "Phone"
        // v2 mode: attach as a v2 session participant instead of v1 dev:join.
        sessionV2 = call.getBoolean("v2", false) == true
        // The socket is created once. Later calls update username, label and v2 mode, which the
        // connect handler reads on each connect.
        if (socket == null) {
            val s = SyncSocket(context, base).apply { onConnect = {
                if (sessionV2) emit("s:attach", JSObject().put("deviceLabel", deviceLabel).put("userAgent", "Music Android"))
                else emit("dev:join", JSObject().put("username", username).put("deviceLabel", deviceLabel).put("userAgent", "Music Android"))
                emit("auth:user", JSObject().put("username", username))
                // Fresh connection: resend presence.
                lastNpKey = null
                reportNp(true)
            } }
            wireSocketHandlers(s)
            socket = s
        }
        // Wire the notification Accept/Deny → sync approve/reject.
        onSyncAskAction = { approve, reqId, v2 ->
            main.post {
                // Ack with the v1 or v2 event.
                socket?.emit(
                    when {
                        // A v2 answer always uses the s: events, whatever approve is.
                        v2 -> if (approve) "s:approveJoin" else "s:rejectJoin"
                        approve -> "sync:approve"
                        else -> "sync:reject"
                    },
                    JSObject().put("requestId", reqId)
                )
            }
        }
        socket?.connect()
        call.resolve(JSObject().put("deviceId", socket?.deviceId).put("v2ok", true))
    }

    /** This device's sync id. */
    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        call.resolve(JSObject().put("deviceId", SyncSocket(context, base).deviceId))
    }

    /** Apply the "Share playback status" setting to this device's presence. */
    @PluginMethod
    fun setPresenceShare(call: PluginCall) {
        presenceShare = call.getBoolean("share", true) == true
        main.post { reportNp(true) } // force re-emit (clear or fresh presence) to the new setting
        call.resolve()
    }

    /** Relay a session intent to the server. */
    @PluginMethod
    fun intent(call: PluginCall) {
        val event = call.getString("event") ?: return call.reject("no event")
        socket?.emit(event, call.getObject("payload") ?: JSObject())
        call.resolve()
    }

    @PluginMethod
    fun setQueue(call: PluginCall) {
        val items = call.getArray("items")
        // The index is stored even when out of range; current() then yields null.
        val idx = call.getInt("index") ?: -1
        val parsed = ArrayList<QEntry>()
        if (items != null) for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            parsed.add(
                QEntry(
                    trackId = if (o.isNull("trackId")) null else o.optLong("trackId"),
                    kind = o.optString("kind", "source"),
                    id = o.optString("id", null),
                    url = o.optString("url", null),
                    canProxy = o.optBoolean("canProxy", false),
                    title = o.optString("title", null),
                    artist = o.optString("artist", null),
                    thumbnail = o.optString("thumbnail", null),
                    duration = if (o.isNull("duration")) null else o.optDouble("duration"),
                    devState = o.optJSONObject("devState"),
                    syncControl = o.optJSONObject("syncControl")
                )
            )
        }
        main.post {
            queue.clear()
            queue.addAll(parsed)
            index = idx
            // Loads only when asked to play and the index points into the new queue.
            if (call.getBoolean("play", false) == true && idx in queue.indices) {
                clearApplying() // user action — never stay suppressed
                loadCurrent()
            }
        }
        call.resolve()
    }

    @PluginMethod fun next(call: PluginCall) { main.post { advance(1) }; call.resolve() }
    @PluginMethod fun prev(call: PluginCall) { main.post { advance(-1) }; call.resolve() }
    @PluginMethod fun play(call: PluginCall) { main.post { clearApplying(); controller?.play() }; call.resolve() }
    @PluginMethod fun pause(call: PluginCall) { main.post { clearApplying(); controller?.pause() }; call.resolve() }
    @PluginMethod fun stop(call: PluginCall) { main.post { controller?.stop() }; call.resolve() }

    @PluginMethod
    fun seek(call: PluginCall) {
        val pos = call.getDouble("position") ?: 0.0
        // Position in seconds is sent to the player in milliseconds. The sync control reads the
        // position after the seek.
        main.post { clearApplying(); controller?.seekTo((pos * 1000).toLong()); emitSyncControl("seek"); emitDevStateSoon() }
        call.resolve()
    }

    @PluginMethod
    fun setVolume(call: PluginCall) {
        val v = (call.getDouble("value") ?: 1.0).toFloat()
        main.post { controller?.volume = v }
        call.resolve()
    }

    // ---------- Queue + resolving ----------

    private fun loadCurrent() {
        val e = current() ?: return
        emitJs("advanced", JSObject().put("index", index).put("trackId", e.trackId ?: JSONObject.NULL))
        main.post {
            controller?.stop(); emitJs("state", JSObject().put("state", "buffering"))
            emitJs("timeupdate", JSObject().put("position", 0.0).put("duration", e.duration ?: 0.0))
        }
        io.execute {
            try {
                val url = resolvePlayable(e)
                // Compares entry identity, so a resolve finishing after the user skipped or
                // replaced the queue is dropped. The queue is read on main only.
                main.post { if (current() === e) startItem(e, url); prefetchNext() }
            } catch (ex: Exception) {
                // A failed resolve of the current entry reports the error and moves on. At the end
                // of the queue, advance emits "ended" instead.
                main.post { if (current() === e) { emitJs("error", JSObject().put("message", ex.message ?: "resolve failed")); advance(1) } }
            }
        }
    }

    private fun startItem(e: QEntry, url: String) {
        val md = MediaMetadata.Builder().setTitle(e.title).setArtist(e.artist)
            .setArtworkUri(e.thumbnail?.let { Uri.parse(it) }).build()
        controller?.setMediaItem(MediaItem.Builder().setUri(url).setMediaMetadata(md).build())
        controller?.prepare()
        // Start playing unless the item was loaded paused.
        val autoPlay = !loadPaused
        loadPaused = false
        // Paused loads skip the track announcement. A later play is reported as a plain "play"
        // action.
        pendingTrackEmit = autoPlay // announce the started track once ExoPlayer reports playing
        controller?.apply { playWhenReady = autoPlay; if (autoPlay) play() }
        if (!autoPlay) {
            // A paused load never reaches the isPlaying transition that would apply pendingSeek,
            // so the seek is applied here.
            if (pendingSeek >= 0) { controller?.seekTo((pendingSeek * 1000).toLong()); pendingSeek = -1.0 } // paused seek lands now
            emitJs("state", JSObject().put("state", "paused"))
        }
    }

    /** Blocking; runs on the io executor, never on main. */
    private fun resolvePlayable(e: QEntry): String = when (e.kind) {
        "server", "upload" -> base + "/music/stream/" + e.trackId
        "youtube", "source", "soundcloud" -> {
            val page = e.url ?: throw IllegalStateException("no url")
            resolveNewPipe(page)
                ?: try { httpJson("$base/music/source-url?url=${enc(page)}").getString("url") }
                catch (ex: Exception) {
                    // Last resort: stream the page through the server proxy when the entry allows it.
                    if (e.canProxy) "$base/music/proxy-stream?url=${enc(page)}" else throw ex
                }
        }
        else -> e.url ?: throw IllegalStateException("no url")
    }

    // NewPipe stream cache (page-URL → resolved media URL). Audio streams with a non-blank
    // `content` URL are sorted best-first and the first one is taken. Cached with expiry so a
    // prefetched resolve is reused when the track starts.
    private val newPipeCache = HashMap<String, Pair<String, Long>>() // url -> (resolvedUrl, expiresAtMs)
    /**
     * Separate from io so a background prefetch never delays resolving the track being started.
     */
    private val prefetchIo = Executors.newSingleThreadExecutor()

    /**
     * Takes the stream URL's "expire" query parameter as seconds and converts it to milliseconds
     * (expire=2000 gives 2,000,000). Without a parseable value, the entry expires 5 hours from now
     * (18,000,000 ms).
     */
    private fun newPipeExpiry(streamUrl: String): Long =
        runCatching { Uri.parse(streamUrl).getQueryParameter("expire")?.toLongOrNull()?.times(1000) }
            .getOrElse { null } ?: (System.currentTimeMillis() + 5 * 3600_000)

    private fun resolveNewPipe(pageUrl: String): String? {
        // A cached resolve is reused only if more than 60s remain before it expires. Closer to
        // expiry it is resolved again.
        synchronized(newPipeCache) { newPipeCache[pageUrl]?.let { (u, exp) -> if (exp - System.currentTimeMillis() > 60_000) return u } }
        val stream = runCatching {
            val svc = NewPipe.getServiceByUrl(pageUrl)
            val info = StreamInfo.getInfo(svc, pageUrl)
            info.audioStreams.orEmpty().filter { !it.content.isNullOrBlank() }
                .sortedWith(
                    compareByDescending<AudioStream> { it.averageBitrate }
                        .thenByDescending { it.bitrate }
                )
                .firstOrNull()?.content
        }.onFailure { Log.w("NativeAudio", "NewPipe resolve failed for $pageUrl: ${it.message}") }
            .getOrNull() ?: return null
        synchronized(newPipeCache) { newPipeCache[pageUrl] = stream to newPipeExpiry(stream) }
        return stream
    }

    /** Warm the next queue item's resolve in the background so a next/auto-advance is instant. */
    private fun prefetchNext() {
        val nxt = queue.getOrNull(index + 1) ?: return
        if (nxt.kind != "youtube" && nxt.kind != "soundcloud" && nxt.kind != "source") return
        val page = nxt.url ?: return
        synchronized(newPipeCache) { newPipeCache[page]?.let { (_, exp) -> if (exp - System.currentTimeMillis() > 60_000) return } }
        prefetchIo.execute { runCatching { resolveNewPipe(page) } }
    }

    private fun advance(dir: Int) {
        clearApplying()
        val n = index + dir
        // Out of range leaves the index unchanged.
        if (n < 0 || n >= queue.size) { emitJs("ended", JSObject()); return }
        index = n; loadCurrent()
    }

    // ---------- Out-of-session device/sync publishing + following ----------

    /** Stamp a payload with the server-now clock. */
    private fun stamp(o: JSONObject): JSONObject = o.put("ts", socket?.serverNow() ?: System.currentTimeMillis())

    private fun posSec(): Double = (controller?.currentPosition ?: 0L) / 1000.0
    /**
     * Counts as paused when there is no controller.
     */
    private fun isPaused(): Boolean = controller?.playWhenReady?.not() ?: true

    private fun emitDevState(posOverride: Double? = null) {
        // dev:state goes out only from the active device, only with more than one device listed,
        // and never while a remote update is being applied.
        if (applyingRemote || !isActive() || deviceCount <= 1) return
        val e = current() ?: return
        val tmpl = e.devState ?: return
        // Copies the template through a string round-trip so the queue entry's own template is
        // never mutated.
        val body = JSONObject(tmpl.toString()).put("position", posOverride ?: posSec()).put("paused", isPaused())
        socket?.emit("dev:state", stamp(body))
    }

    /**
     * Debounce: repeated calls within 120 ms collapse into a single dev:state.
     */
    private fun emitDevStateSoon() { devSoon?.let { main.removeCallbacks(it) }; Runnable { emitDevState() }.also { devSoon = it; main.postDelayed(it, 120) } }
    private fun emitSyncControl(action: String) {
        if (applyingRemote || !isHost()) return
        val e = current() ?: return
        val tmpl = e.syncControl ?: return
        val body = JSONObject(tmpl.toString()).put("action", action)
            .put("position", if (action == "track") 0.0 else posSec())
            .put("paused", if (action == "track") false else isPaused())
        socket?.emit("sync:control", stamp(body))
    }
    private fun emitHeartbeat() {
        if (!isHost()) return
        val e = current() ?: return
        socket?.emit("sync:heartbeat", stamp(JSONObject().put("trackId", e.trackId ?: JSONObject.NULL).put("position", posSec()).put("paused", isPaused())))
    }

    // ---------- Presence (np): what this user is currently listening to ----------

    /** Assemble the current [np] payload + fingerprint and emit when it changed or forced. */
    private fun reportNp(force: Boolean = false) {
        val s = socket ?: return
        var title: String?; var artist: String?; var url: String?; var thumbnail: String?; var extractor: String?; var duration: Double?; var trackId: Long?
        var playing: Boolean
        if (sessionV2) {
            // v2 source = the shared session item, NOT the local queue.
            val item = v2LastAnchor?.optJSONObject("item"); val src = item?.optJSONObject("source")
            if (src == null) { playing = false; title = null; artist = null; url = null; thumbnail = null; extractor = null; duration = null; trackId = null }
            else { playing = controller?.playWhenReady == true; title = src.optString("title", null); artist = src.optString("artist", null); url = src.optString("url", null)?.takeIf { it.isNotEmpty() }; thumbnail = src.optString("thumbnail", null); extractor = src.optString("extractor", null); duration = if (src.isNull("duration")) null else src.optDouble("duration"); trackId = if (item != null && !item.isNull("trackId")) item.optLong("trackId") else null }
        } else {
            val e = current(); playing = e != null && controller?.playWhenReady == true
            title = e?.title; artist = e?.artist; url = e?.url; thumbnail = e?.thumbnail; extractor = e?.kind; duration = e?.duration; trackId = e?.trackId
        }
        val np: JSONObject; val key: String
        if (presenceShare && playing) {
            np = JSONObject().put("title", title ?: JSONObject.NULL).put("artist", artist ?: JSONObject.NULL)
                .put("trackId", trackId ?: JSONObject.NULL).put("url", url ?: JSONObject.NULL)
                .put("thumbnail", thumbnail ?: JSONObject.NULL).put("extractor", extractor ?: JSONObject.NULL)
                .put("duration", duration ?: JSONObject.NULL)
            // Fingerprint is trackId|url, so title or artist changes on the same key don't re-emit
            // unless forced. Pausing switches the key to "clear".
            key = "np:${trackId}|${url}"
        } else { np = JSONObject().put("clear", true); key = "clear" }
        // Unforced calls emit only when the fingerprint changed.
        if (!force && key == lastNpKey) return
        lastNpKey = key
        s.emit("np", np)
    }

    /** Join request while the app is in the background: show a system notification with
     *  Accept/Deny (answered through onSyncAskAction). Skipped while the app is in the foreground. */
    private fun onJoinAsk(m: JSONObject, v2: Boolean) {
        val requestId = m.optString("requestId", "")
        // Requests without an id are dropped, as they could not be answered.
        if (requestId.isEmpty() || appForeground) return
        val from = m.optString("from", "Someone")
        main.post { SyncAskNotifier.show(context, requestId, from, v2) }
    }

    private fun wireSocketHandlers(s: SyncSocket) {
        s.on("dev:list") { m ->
            activeId = m?.optString("activeId", null)
            // A missing device list counts as one device, which suppresses dev:state.
            deviceCount = m?.optJSONArray("devices")?.length() ?: 1
            val a = m?.optJSONArray("alsoIds"); alsoIds = if (a != null) (0 until a.length()).map { a.optString(it) } else emptyList()
            main.post {
                // If another device became active, pause ourselves instead of leaving current tracks running.
                if (activeId !in listOf(null, "none", myId()) && !isFollower()) { if (controller?.isPlaying == true) controller?.pause() }
                // Leaving follower mode forgets the followed key, so following again reloads the
                // leader's track.
                if (!isFollower()) followKey = null
            }
        }
        s.on("sync:joined") { m -> inSession = true; sessionHost = m?.optString("host", null) }
        s.on("sync:members") { m -> inSession = true; sessionHost = m?.optString("host", null) }
        // Join requests (v2: s:joinAsked, v1: sync:requested) become a notification while backgrounded.
        s.on("s:joinAsked") { m -> if (m != null) main.post { onJoinAsk(m, true) } }
        s.on("sync:requested") { m ->
            if (m != null) main.post { onJoinAsk(m, false) }
        }
        s.on("sync:ended") { inSession = false; sessionHost = null }
        s.on("sync:left") { inSession = false; sessionHost = null }
        s.on("dev:cmd") { m -> main.post { onDevCmd(m) } }
        // Only the host acts on transport. Any dir other than "prev" moves forward.
        s.on("sync:transport") { m -> main.post { if (isHost()) advance(if (m?.optString("dir") == "prev") -1 else 1) } }
        s.on("sync:state") { m -> main.post { if (inSession) applyFollow(m) } }
        s.on("sync:drift") { m -> main.post { if (inSession) applyDrift(m) } }
        s.on("dev:state") { m ->
            main.post { emitJs("remoteDevState", m?.let { JSObject(it.toString()) } ?: JSObject()); if (isFollower()) applyFollow(m) }
        }
        // v2: follow the shared anchor clock + hand session frames to JS.
        s.on("session:state") { m -> main.post { applySessionMeta(m); applySessionAnchor(m); forwardSession(m) } }
        s.on("session:anchor") { m -> main.post { applySessionAnchor(m); forwardSession(m) } }
        s.on("session:queue") { m -> forwardSession(m) }
        s.on("session:meta") { m -> main.post { applySessionMeta(m); forwardSession(m) } }
    }

    /// v2: track the clock owner and this device's own participant.playing — a solo pause only
    /// stops this device; resuming re-applies the last anchor.
    private var clockOwnerId: String? = null
    private fun applySessionMeta(m: JSONObject?) {
        if (m == null) return
        // Explicit JSON null is checked first because org.json's optString returns the text "null"
        // for it.
        clockOwnerId = if (m.isNull("clockOwner")) null else m.optString("clockOwner", null)
        val ps = m.optJSONArray("participants") ?: return
        val mine = socket?.deviceId
        // If this device isn't listed among participants, its previous playing flag is kept.
        var now = v2Playing
        for (i in 0 until ps.length()) {
            val p = ps.optJSONObject(i)
            if (p != null && p.optString("deviceId") == mine) now = p.optBoolean("playing", true)
        }
        val was = v2Playing
        v2Playing = now
        if (!now) { if (controller?.isPlaying == true) controller?.pause(); return }
        // Clearing v2Key forces the last anchor's item to reload at the live position instead of
        // only resuming.
        if (now && !was) { v2Key = null; applySessionAnchor(v2LastAnchor) } // resumed: re-apply the last anchor
    }

    /// Forward a v2 session frame to JS as a "session" event.
    private fun forwardSession(m: JSONObject?) {
        emitJs("session", if (m != null) JSObject(m.toString()) else JSObject())
    }

    private fun applySessionAnchor(m: JSONObject?) {
        if (m == null) return
        val anchor = m.optJSONObject("anchor") ?: return
        v2LastAnchor = m
        val item = m.optJSONObject("item")
        // An anchor without an item stops playback and forgets the current item, so the next item
        // always loads fresh.
        if (item == null) { controller?.pause(); v2Key = null; v2TrackId = null; v2Url = null; return }
        val trackId = if (item.isNull("trackId")) null else item.optLong("trackId")
        val src = item.optJSONObject("source")
        val url = src?.optString("url")?.takeIf { it.isNotEmpty() }
        // Key prefers the track id. A frame with neither id nor url is ignored, although its
        // anchor is already stored.
        val key = trackId?.toString() ?: url ?: return
        v2TrackId = trackId; v2Url = url
        if (!v2Playing) { if (controller?.isPlaying == true) controller?.pause(); v2Key = null; return } // solo-paused
        val paused = anchor.optBoolean("paused")
        val pos = sessionLivePos(anchor)
        val hard = m.optBoolean("hard", true)
        val arming = m.optBoolean("arming", false)
        val wasArming = v2Arming
        v2Arming = arming
        v2ArmKey = if (arming && !m.isNull("armKey")) m.optString("armKey", null) else null
        // A hard frame clears the error history so errors from before the jump don't skew the next
        // average.
        if (hard) { v2SettleUntil = SystemClock.uptimeMillis() + 2000; v2Errs.clear() }
        if (key != v2Key) {
            // Arming items never load paused. They must reach isPlaying to send s:ready.
            v2Key = key; loadPaused = !arming && paused
            // url is only non-null when src is, so the assertion holds.
            if (url != null) playLooseSource(src!!, pos)
            else if (trackId != null) startLoose("$base/music/stream/$trackId", m, pos)
        } else if (wasArming && !arming && !paused) {
            // Arming released: park at 0 and start together at the shared atTs.
            val atTs = anchor.optLong("atTs")
            // Delay until the shared start on the server clock. If atTs has already passed, the
            // delay is 0 and play starts at once.
            val delay = (atTs - (socket?.serverNow() ?: System.currentTimeMillis())).coerceAtLeast(0)
            // Parks at the start, paused, so every device begins from 0 when the delayed play
            // fires.
            controller?.seekTo(0); controller?.pause()
            main.postDelayed({ controller?.play() }, delay)
        } else {
            val c = controller ?: return
            if (paused && c.isPlaying) c.pause()
            else if (!paused && !c.isPlaying) c.play()
            // The hard seek is skipped when paused or arming; arming items are positioned by the
            // release path instead.
            if (hard && !paused && !arming) c.seekTo((pos * 1000).toLong()) // mid-run seek/join-resume
        }
    }

    private fun sessionLivePos(anchor: JSONObject): Double {
        val p = anchor.optDouble("position", 0.0)
        if (anchor.optBoolean("paused")) return p
        val atTs = anchor.optLong("atTs", 0)
        val rate = anchor.optDouble("rate", 1.0)
        val now = socket?.serverNow() ?: System.currentTimeMillis()
        // Extrapolates the anchor to server-now at the anchor's rate. Example: position 30, rate
        // 1.0, atTs 4000 ms ago gives 34.0. Elapsed time is clamped at zero so a future atTs never
        // rewinds, and atTs of 0 means the position is taken as-is.
        return if (atTs > 0) p + rate * maxOf(0.0, (now - atTs) / 1000.0) else p
    }

    /// While this device is solo-paused in a v2 session, relay the session's live position to JS
    /// so the progress bar still follows the session.
    private fun v2FollowerBarTick() {
        val a = v2LastAnchor ?: return
        val anchor = a.optJSONObject("anchor") ?: return
        if (a.optJSONObject("item") == null) return
        emitJs("session", JSObject().put("barPos", sessionLivePos(anchor)).put("barPaused", anchor.optBoolean("paused")))
    }

    /// Per-tick v2 sync. The clock owner streams its position (s:tick every third tick); other
    /// devices average the last 4 position errors (live − actual), seek when over 0.75s, and
    /// otherwise trim playback speed by up to ±6%.
    private fun v2Sync(tick: Int) {
        val anchor = v2LastAnchor?.optJSONObject("anchor") ?: return
        val c = controller ?: return
        if (anchor.optBoolean("paused")) {
            v2Errs.clear()
            c.setPlaybackSpeed(1f)
            return
        }
        // A hard correction opens a 2s window. Measuring during it would record the seek's own lag
        // as drift and trigger another correction.
        if (SystemClock.uptimeMillis() < v2SettleUntil) return // let the correction settle before re-measuring
        val myId = socket?.deviceId
        if (myId != null && myId == clockOwnerId) {
            // At the 500 ms loop this sends s:tick every 1.5s. The clock owner never corrects
            // itself; it only reports.
            if (tick % 3 == 0) {
                val item = v2LastAnchor?.optJSONObject("item")
                // The clock-owner key is "t" plus the track id when the id is positive, otherwise
                // the source url (which may be null).
                val tid = item?.optInt("trackId", 0) ?: 0
                val key = if (tid > 0) "t$tid" else (item?.optJSONObject("source")?.optString("url"))
                socket?.emit("s:tick", JSObject().put("position", posSec()).put("paused", isPaused())
                    .put("ts", socket?.serverNow() ?: System.currentTimeMillis()).put("key", key))
            }
            return
        }
        val live = sessionLivePos(anchor)
        v2Errs.addLast(live - posSec())
        while (v2Errs.size > 4) v2Errs.removeFirst()
        val e = v2Errs.average()
        // Averages the last four errors (session live position minus actual position, in seconds).
        // Above 0.75s it hard-seeks and restarts the average. Above 0.05s it trims speed by 0.6 ×
        // error, clamped to ±6%: an average of +0.08 gives 1.048, and +0.2 clamps to 1.06 so the
        // device catches up. Below that it plays at normal speed.
        if (Math.abs(e) > 0.75) { c.seekTo((live * 1000).toLong()); c.setPlaybackSpeed(1f); v2Errs.clear() }
        else if (Math.abs(e) > 0.05) c.setPlaybackSpeed((1 + (e * 0.6).coerceIn(-0.06, 0.06)).toFloat())
        else c.setPlaybackSpeed(1f)
    }

    /** Remote dev:cmd, handled only on the active device; queue actions are forwarded to JS. */
    private fun onDevCmd(m: JSONObject?) {
        if (m == null || !isActive()) return
        when (m.optString("action")) {
            "play-queued", "queue", "play-ctx" -> emitJs("devCmd", JSObject(m.toString()))
            "next" -> advance(1)
            "prev" -> advance(-1)
            "toggle" -> controller?.let { if (it.isPlaying) it.pause() else it.play() }
            "seek" -> m.optDouble("position", Double.NaN).takeIf { !it.isNaN() }?.let { controller?.seekTo((it * 1000).toLong()); emitDevStateSoon() }
        }
    }

    private var followKey: String? = null

    /** Follower: the leader's version of what's playing — trackId OR a free-url source {source:{url}} keyed by url. */
    private fun applyFollow(m: JSONObject?) {
        if (m == null) return
        val trackId = if (m.isNull("trackId")) null else m.optLong("trackId")
        // Accepts the source either at top level or nested under item.
        val src: JSONObject? = m.optJSONObject("source") ?: m.optJSONObject("item")?.optJSONObject("source")
        val url = src?.optString("url")?.takeIf { it.isNotEmpty() }
        val key = trackId?.toString() ?: url ?: return
        val pos = leaderPos(m)
        val paused = m.optBoolean("paused")
        if (key != followKey) {
            // The 10s guard covers the resolve and buffering of a new track, so its load and play
            // events are not rebroadcast.
            followKey = key; applyingRemote = true; scheduleApplyingReset(10_000); loadPaused = paused
            // A matching local queue entry is preferred so index, metadata and queue templates
            // line up. Otherwise the source url is used, then a bare server stream by id.
            val idx = if (trackId != null) queue.indexOfFirst { it.trackId == trackId } else -1
            if (idx >= 0) { index = idx; pendingSeek = pos; loadCurrent() }
            else if (url != null) playLooseSource(src!!, pos)
            else if (trackId != null) {
                // Track not in the local queue: stream it from the server by id.
                startLoose("$base/music/stream/$trackId", m, pos)
            }
        } else {
            val c = controller ?: return
            // A short 1.5s guard is enough for an in-place pause/play/seek on the current track.
            applyingRemote = true; scheduleApplyingReset(1500)
            if (paused && c.isPlaying) c.pause() else if (!paused && !c.isPlaying) c.play()
            // Seeks only while playing and more than 1.5s off. Smaller drift is tolerated to avoid
            // audible jumps.
            if (!paused && kotlin.math.abs(pos - posSec()) > 1.5) c.seekTo((pos * 1000).toLong())
        }
    }
    /** Re-arm the applying guard for a settling window. */
    private fun scheduleApplyingReset(ms: Long) {
        applyingResetTask?.let { main.removeCallbacks(it) }
        Runnable { applyingRemote = false }.also { applyingResetTask = it; main.postDelayed(it, ms) }
    }
    /** User took local control (play/pause/seek/next/prev/load) — exit any remote-sync suppression. */
    private fun clearApplying() { applyingResetTask?.let { main.removeCallbacks(it) }; applyingRemote = false }

    /** Follower: play a free-url source {source:{url,title,artist,thumbnail,duration}} (resolve by kind). */
    private fun playLooseSource(src: JSONObject, pos: Double) {
        val url = src.optString("url")
        val e = QEntry(null, kindForUrl(url), null, url, true,
            src.optString("title", null), src.optString("artist", null), src.optString("thumbnail", null),
            if (!src.isNull("duration")) src.optDouble("duration") else null, null, null)
        controller?.stop()
        emitJs("state", JSObject().put("state", "buffering"))
        emitJs("timeupdate", JSObject().put("position", 0.0).put("duration", e.duration ?: 0.0))
        // Snapshot of the item key. The resolve result is applied only if the session is still on
        // the same item.
        val myKey = v2Key // drop the result if the session moved to another item meanwhile
        io.execute { try { val resolved = resolvePlayable(e); main.post { if (v2Key == myKey) { pendingSeek = pos; startItem(e, resolved) } } } catch (ex: Exception) { main.post { if (v2Key == myKey) emitJs("error", JSObject().put("message", ex.message ?: "resolve failed")) } } }
    }

    /** Play a server stream URL directly for a track the local queue doesn't hold, seeking to [pos]. */
    private fun startLoose(url: String, m: JSONObject, pos: Double) {
        val e = QEntry(null, "server", null, url, true, null, null, null, null, null, null)
        // Server streams need no resolving, so the item starts directly at pos.
        main.post { pendingSeek = pos; startItem(e, url) }
    }
    private fun applyDrift(m: JSONObject?) {
        if (m == null) return
        val c = controller ?: return
        val want = leaderPos(m); val have = posSec()
        // Drift up to 1.5s is tolerated. Beyond that, playback jumps to the leader's extrapolated
        // position.
        if (kotlin.math.abs(want - have) > 1.5) c.seekTo((want * 1000).toLong())
    }
    private fun leaderPos(m: JSONObject): Double {
        val p = m.optDouble("position", 0.0)
        if (m.optBoolean("paused")) return p
        val ts = m.optLong("ts", 0); val now = socket?.serverNow() ?: System.currentTimeMillis()
        // The leader's position is extrapolated at normal speed from its ts. Example: position 10,
        // ts 2s ago gives 12.0.
        return if (ts > 0) p + maxOf(0.0, (now - ts) / 1000.0) else p
    }

    // ---------- Resolvers ----------

    private fun kindForUrl(url: String) = when {
        // Substring match, so any url containing these hosts gets the matching resolver.
        url.contains("youtube.com") || url.contains("youtu.be") -> "youtube"
        url.contains("soundcloud.com") -> "soundcloud"
        else -> "source"
    }

    /** Fails on IOException, an empty body, non-2xx, or bad JSON. */
    private fun httpJson(url: String): JSONObject =
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            val body = resp.body?.string() ?: throw IllegalStateException("empty body")
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            JSONObject(body)
        }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---------- Position broadcast + event plumbing ----------

    // 500ms loop: timeupdate to JS, v1 dev:state + heartbeat every 2s, a presence refresh every
    // minute while playing, and v2 drift sync (or the session bar when solo-paused).
    private fun startPosLoop() {
        posLoop?.let { main.removeCallbacks(it) }
        var tick = 0
        val r = object : Runnable { override fun run() {
            controller?.let {
                // v2 solo-paused devices skip local timeupdates; the bar follows the session instead.
                if (!sessionV2 || v2Playing) if (it.playbackState != Player.STATE_IDLE)
                    emitJs("timeupdate", JSObject().put("position", it.currentPosition / 1000.0).put("duration", if (it.duration > 0) it.duration / 1000.0 else 0.0))
            }
            // Every 4 ticks (2s), v1 only.
            if (++tick % 4 == 0 && !sessionV2) { emitDevState(); emitHeartbeat() }
            // Presence refresh: re-send the live np every 120 ticks (~60s).
            if (tick % 120 == 0 && controller?.playWhenReady == true) reportNp(true)
            if (sessionV2 && v2Playing) v2Sync(tick)
            else if (sessionV2) v2FollowerBarTick() // solo-paused: bar still reflects the session
            // Reschedules itself. It stops only when the callback is removed on destroy or on
            // restart.
            main.postDelayed(this, 500)
        } }
        posLoop = r
        main.postDelayed(r, 500)
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> emitJs("state", JSObject().put("state", "buffering"))
                // Outside v2, auto-advance only when this device owns playback: the active device,
                // or a standalone one (not in a session and not following).
                Player.STATE_ENDED -> {
                    if (sessionV2) {
                        // v2: report the end; the server advances the shared queue.
                        socket?.emit("s:ended", JSObject().put("trackId", v2TrackId ?: JSONObject.NULL).put("url", v2Url ?: JSONObject.NULL))
                    } else if (isActive() || (!inSession && !isFollower())) advance(1)
                }
            }
        }
        // Surface ExoPlayer errors to JS, including up to four causes.
        override fun onPlayerError(error: PlaybackException) {
            val sb = StringBuilder(error.errorCodeName)
            error.message?.let { sb.append(": ").append(it) }
            var c = error.cause; var hops = 0
            // Walks at most four nested causes.
            while (c != null && hops < 4) { c.message?.let { sb.append(" | ").append(it) }; c = c.cause; hops++ }
            emitJs("error", JSObject().put("message", sb.toString()))
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Report playing, buffering (wants to play but isn't yet), or paused.
            val s = if (isPlaying) "playing" else if (controller?.playWhenReady == true) "buffering" else "paused"
            emitJs("state", JSObject().put("state", s))
            // A track just started: announce it once.
            if (isPlaying && pendingTrackEmit) {
                pendingTrackEmit = false
                // v2 arming: report ready and hold instead of starting this device's local clock.
                if (sessionV2 && v2Arming) {
                    socket?.emit("s:ready", JSObject().put("key", v2ArmKey ?: JSONObject.NULL))
                    controller?.pause(); return
                }
                // v2: jump to the session's live position once playback actually starts.
                val sa = if (sessionV2) v2LastAnchor?.optJSONObject("anchor") else null
                if (sa != null && !sa.optBoolean("paused")) {
                    val live = sessionLivePos(sa)
                    // Positions of 1s or less are left to play from the start rather than seeking.
                    if (live > 1.0) controller?.seekTo((live * 1000).toLong())
                }
                // Runs after the live-position seek, so a pending follower seek takes precedence
                // over it.
                if (pendingSeek >= 0) { controller?.seekTo((pendingSeek * 1000).toLong()); pendingSeek = -1.0 }
                // The first remote-applied track to play releases the guard without broadcasting.
                // Only locally started tracks announce "track" with position 0.
                if (applyingRemote) clearApplying() // remote-applied track reached playback → release
                else { emitSyncControl("track"); emitDevState(0.0) }
            } else {
                emitSyncControl(if (isPlaying) "play" else "pause"); emitDevStateSoon()
            }
            // Unforced, so presence is sent only when the fingerprint changed.
            reportNp() // reflect play/pause in presence (emits only if state, track, or share-setting changed)
        }
    }
    private var pendingTrackEmit = false
    @Volatile private var loadPaused = false // next loaded item starts paused instead of playing

    private var v2TrackId: Long? = null // current v2 item's track id (for s:ended)
    private var v2Url: String? = null   // current v2 item's source url (for s:ended)

    /**
     * Listeners are always notified on the main thread, whatever thread calls this.
     */
    private fun emitJs(event: String, data: JSObject) { main.post { notifyListeners(event, data) } }

    // ---- Battery / background stability ----
    // Exempting from battery optimization lets the OS sustain background audio/sync so playback
    // doesn't stall when the screen turns off.

    /** Current exemption state. `supported` is false below API 23 (nothing to ask for). */
    @PluginMethod
    fun getBatteryStatus(call: PluginCall) {
        val out = JSObject()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            out.put("supported", true)
            out.put("ignoring", pm?.isIgnoringBatteryOptimizations(context.packageName) == true)
        } else {
            // Below API 23 there are no battery optimizations, so it reports as exempt.
            out.put("supported", false); out.put("ignoring", true)
        }
        call.resolve(out)
    }

    /** Open the OS prompt to exempt us (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS). If already exempt
     *  it resolves {ignoring: true}. Falls back to the app details settings if the direct intent
     *  fails. Otherwise resolves {requested}. */
    @PluginMethod
    fun requestBatteryExemption(call: PluginCall) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { call.resolve(JSObject().put("ignoring", true)); return }
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm?.isIgnoringBatteryOptimizations(context.packageName) == true) {
            call.resolve(JSObject().put("ignoring", true)); return
        }
        try {
            val i = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}")
            )
            // Uses the activity when attached. Otherwise it starts from the application context,
            // which needs a new task.
            activity?.startActivity(i)
                ?: context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            call.resolve(JSObject().put("requested", true))
        } catch (e: Exception) {
            try {
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            } catch (_: Exception) {}
            call.resolve(JSObject().put("requested", false))
        }
    }

    @PluginMethod
    fun getAppVersion(call: PluginCall) {
        try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28. Earlier versions use the int code.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
            call.resolve(JSObject().put("version", pi.versionName).put("versionCode", code))
        } catch (e: Exception) {
            call.reject(e.message ?: "version error")
        }
    }

    // Tracks app foreground so a join-ask push can escalate to a notification only in background.
    @Volatile private var appForeground = true
    override fun handleOnResume() { appForeground = true }
    override fun handleOnPause() { appForeground = false }

    override fun handleOnDestroy() {
        PlaybackService.setTransport(null)
        PlaybackService.setFftSink(null)
        onSyncAskAction = null
        posLoop?.let { main.removeCallbacks(it) }
        // Clears presence before disconnecting. A failed emit doesn't stop teardown.
        try { socket?.emit("np", JSONObject().put("clear", true)) } catch (_: Exception) {}
        socket?.disconnect(); socket = null
        controller?.release(); controller = null
        // A resolve still running then finds no current entry and submits no more work.
        queue.clear(); io.shutdown(); prefetchIo.shutdown()
    }

    companion object {
        // Notification Accept/Deny handler (approve, requestId, v2); set in enableAuthority.
        @Volatile var onSyncAskAction: ((Boolean, String, Boolean) -> Unit)? = null
    }
}
