package fi.selrefen.music

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Thin wrapper around socket.io-client for the /music namespace. Sends the
 * session cookie from the shared system CookieManager, measures phone/server
 * clock offset via sync:ping/pong (lowest-RTT of a 6-ping burst, on connect
 * and every 30s), and exposes callbacks for the rest of the app.
 */
class SyncSocket(private val context: Context, private val baseUrl: String = "https://sync-host.example") {

  companion object {
    private const val TAG = "SyncSocket"
  }

  val deviceId: String by lazy {
    val sp = context.getSharedPreferences("syncwave", Context.MODE_PRIVATE)
    var id = sp.getString("deviceId", null)
    if (id == null) {
      // The first 24 characters of the UUID string, hyphens included.
      id = UUID.randomUUID().toString().take(24)
      sp.edit().putString("deviceId", id).apply()
    }
    id
  }

  private var socket: Socket? = null

  // Every (event -> callback) passed to on() is kept here and registered
  // again on each new socket created by connect().
  private val handlers = ArrayList<Pair<String, (JSONObject?) -> Unit>>()

  var onConnect: (() -> Unit)? = null
  var onDisconnect: (() -> Unit)? = null

  val isConnected: Boolean get() = socket?.connected() == true

  // Clock sync state.
  @Volatile private var offsetMs: Long = 0L
  @Volatile private var haveOffset: Boolean = false
  @Volatile private var bestRtt: Long = Long.MAX_VALUE
  private val sched = Executors.newSingleThreadScheduledExecutor()
  private var clockTask: ScheduledFuture<*>? = null

  /** Estimated server-epoch time (ms). */
  fun serverNow(): Long = System.currentTimeMillis() + if (haveOffset) offsetMs else 0L

  fun connect() {
    // A socket that already exists keeps its listeners and is only reconnected.
    if (socket != null) {
      socket?.connect()
      return
    }
    val cookie = CookieManager.getInstance().getCookie(baseUrl) ?: ""
    Log.d(TAG, "connecting to $baseUrl/music (cookie ${if (cookie.isEmpty()) "MISSING" else "present, ${cookie.length} chars"})")
    // forceNew: use a fresh connection manager instead of a cached one.
    val opts = IO.Options().apply {
      forceNew = true
      reconnection = true
      reconnectionDelay = 1000
      reconnectionDelayMax = 8000
      extraHeaders = mapOf("Cookie" to listOf(cookie))
    }
    val s = IO.socket(URI.create("$baseUrl/music"), opts)
    socket = s

    s.on(Socket.EVENT_CONNECT) {
      Log.d(TAG, "connected (id=${s.id()})")
      startClockLoop()
      onConnect?.invoke()
    }
    s.on(Socket.EVENT_DISCONNECT) { args ->
      Log.d(TAG, "disconnected: ${args.firstOrNull()}")
      onDisconnect?.invoke()
    }
    s.on(Socket.EVENT_CONNECT_ERROR) { args ->
      Log.w(TAG, "connect_error: ${args.joinToString { it?.toString() ?: "null" }}")
    }

    register(s, "sync:pong") { o -> o?.let { handlePong(it) } }
    for ((event, cb) in handlers) register(s, event, cb)

    s.connect()
  }

  private fun register(s: Socket, event: String, cb: (JSONObject?) -> Unit) {
    s.on(event) { args -> cb(args.firstOrNull() as? JSONObject) }
  }

  fun disconnect() {
    stopClockLoop()
    socket?.off()
    socket?.disconnect()
    socket?.close()
    socket = null
  }

  fun emit(event: String, payload: JSONObject? = null) {
    val s = socket ?: return
    if (payload != null) s.emit(event, payload) else s.emit(event)
  }

  fun on(event: String, cb: (JSONObject?) -> Unit) {
    handlers += event to cb
    socket?.let { register(it, event, cb) }
  }

  /**
   * The callback stays in handlers, so it is registered again on the next socket that connect()
   * creates.
   */
  fun off(event: String) {
    socket?.off(event)
  }

  // ---- Clock sync: lowest-RTT of a 6-ping burst, on connect and every 30s ----

  private fun pingOnce() {
    socket?.emit("sync:ping", JSONObject().put("t0", System.currentTimeMillis()))
  }

  private fun clockBurst() {
    // Resetting bestRtt lets the new burst replace the offset; the old offset stays in use until a
    // pong arrives.
    bestRtt = Long.MAX_VALUE
    for (i in 0 until 6) {
      // Six pings spaced 150 ms, at 0 to 750 ms.
      sched.schedule({ pingOnce() }, i * 150L, TimeUnit.MILLISECONDS)
    }
  }

  private fun startClockLoop() {
    // EVENT_CONNECT fires again on every reconnect, so the old periodic task is cancelled first to
    // keep only one.
    stopClockLoop()
    clockBurst()
    clockTask = sched.scheduleWithFixedDelay({ clockBurst() }, 30_000, 30_000, TimeUnit.MILLISECONDS)
  }

  private fun stopClockLoop() {
    clockTask?.cancel(false)
    clockTask = null
  }

  private fun handlePong(o: JSONObject) {
    val t0 = o.optLong("t0", 0L)
    val serverT = o.optLong("s", 0L)
    // A missing or zero "t0" or "s" reads as 0 and the pong is ignored.
    if (t0 <= 0 || serverT <= 0) return
    val t1 = System.currentTimeMillis()
    val rtt = t1 - t0
    // Only a pong faster than every earlier one in this burst updates the offset; a negative rtt
    // means the phone clock moved back.
    if (rtt < 0 || rtt >= bestRtt) return
    bestRtt = rtt
    // Offset assumes the server stamped "s" halfway through the round trip; t0=1000, t1=1100,
    // s=5000 gives rtt 100 and offset 5050-1100=3950.
    offsetMs = (serverT + rtt / 2) - t1
    haveOffset = true
  }
}
