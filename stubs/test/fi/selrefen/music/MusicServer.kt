// Stand-in for the music server (https://music-server.example), which can't be had here. On 127.0.0.1:
// socket.io namespace /music answers sync:ping with sync:pong {t0, s: its clock}, records each
// connection's cookie ("connect") and every other event a client sends, and sends any event to the
// clients on request; HTTP GET /music/source-url?url=PAGE answers {"url": …} for the pages registered
// with it (404 otherwise), and it serves the pages registered with it.
package fi.selrefen.music

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.namespace.EventEntry
import com.corundumstudio.socketio.namespace.Namespace
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/** [clockOffsetMs]: how far this server's clock is ahead of the machine's. */
class MusicServer(private val clockOffsetMs: Long = 0) {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    /** (event, payload as JSON) of what the clients sent, in order. */
    val received = LinkedBlockingQueue<Pair<String, String>>()
    private val pages = ConcurrentHashMap<String, String>()
    private val sources = ConcurrentHashMap<String, String>()
    private val json = ObjectMapper()
    private val support = JacksonJsonSupport()
    private val server = SocketIOServer(Configuration().also { it.hostname = "127.0.0.1"; it.port = port; it.jsonSupport = support })
    private val namespace: Namespace

    init {
        server.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun initChannel(ch: Channel) {
                super.initChannel(ch)
                ch.pipeline().addAfter(HTTP_ENCODER, "music", Http())
            }
        })
        namespace = server.addNamespace("/music") as Namespace
        // netty-socketio reads the payload only of the events it has a listener for, and drops the
        // others: every event name gets a payload and this server's listener.
        val events = JacksonJsonSupport::class.java.getDeclaredField("eventDeserializer").apply { isAccessible = true }.get(support)
        events.javaClass.getDeclaredField("eventMapping").apply { isAccessible = true }
            .set(events, object : ConcurrentHashMap<Any, List<Class<*>>>() {
                override fun containsKey(key: Any) = true
                override fun get(key: Any) = listOf(Any::class.java)
            })
        Namespace::class.java.getDeclaredField("eventListeners").apply { isAccessible = true }
            .set(namespace, object : ConcurrentHashMap<String, EventEntry<*>>() {
                override fun get(key: String): EventEntry<*> = super.get(key) ?: EventEntry<Any?>().also { entry ->
                    entry.addListener { client, data, _ -> onEvent(client, key, data) }
                    put(key, entry)
                }
            })
        namespace.addConnectListener { c -> received += "connect" to json.writeValueAsString(mapOf("cookie" to c.handshakeData.httpHeaders["Cookie"])) }
        server.start()
    }

    fun now() = System.currentTimeMillis() + clockOffsetMs

    private fun onEvent(client: SocketIOClient, event: String, data: Any?) {
        if (event == "sync:ping") client.sendEvent("sync:pong", mapOf("t0" to (data as Map<*, *>)["t0"], "s" to now()))
        else received += event to json.writeValueAsString(data)
    }

    /** Sends [event] with [data] (a JSON object, or null for none) to every connected client. */
    fun send(event: String, data: String?) {
        if (data == null) namespace.broadcastOperations.sendEvent(event)
        else namespace.broadcastOperations.sendEvent(event, json.readValue(data, Map::class.java))
    }

    fun page(path: String, html: String) { pages[path] = html }
    fun source(pageUrl: String, mediaUrl: String) { sources[pageUrl] = mediaUrl }
    fun stop() = server.stop()

    private inner class Http : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg !is FullHttpRequest || msg.uri().startsWith("/socket.io")) return run { ctx.fireChannelRead(msg) }
            val q = QueryStringDecoder(msg.uri())
            msg.release()
            val source = if (q.path() == "/music/source-url") sources[q.parameters()["url"]?.firstOrNull()] else null
            val body = source?.let { json.writeValueAsString(mapOf("url" to it)) } ?: pages[q.path()]
            val resp = DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                if (body == null) HttpResponseStatus.NOT_FOUND else HttpResponseStatus.OK,
                Unpooled.copiedBuffer(body ?: "not found", Charsets.UTF_8))
            resp.headers().set(HttpHeaderNames.CONTENT_LENGTH, resp.content().readableBytes())
            ctx.writeAndFlush(resp)
        }
    }
}
