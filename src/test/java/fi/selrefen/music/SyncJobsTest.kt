/*
 * Robolectric tests for the sync side, where AppRunner also acts as a server: it prints what the
 * app sends as server <- lines and injects the events built by server(). Each test first enables
 * authority with AUTH or AUTH_V2. The tests then cover presence, the active-device messages
 * (dev:list, dev:state, dev:cmd), shared sessions as host or member (sync:*), join requests
 * answered from notifications, server-clock timestamps, and the v2 session messages with anchors,
 * arming and drift. The waits give the app time to connect and react, so each later step can rely
 * on the earlier ones having taken effect.
 */
package fi.selrefen.music

import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

const val AUTH = """{"call":"enableAuthority","data":{"username":"alice","label":"Pixel"}}"""
const val AUTH_V2 = """{"call":"enableAuthority","data":{"username":"alice","label":"Pixel","v2":true}}"""
/**
 * Each item carries devState and syncControl, and the trackIds later appear in dev:state and
 * sync:control; its only "true" is play, which the member test switches off.
 */
const val SYNC_QUEUE = """{"call":"setQueue","data":{"index":0,"play":true,"items":[
    {"trackId":1,"kind":"server","title":"One","devState":{"trackId":1},"syncControl":{"trackId":1}},
    {"trackId":2,"kind":"server","title":"Two","devState":{"trackId":2},"syncControl":{"trackId":2}}]}}"""
/**
 * A JSON fragment rather than an object, spliced into dev:list payloads; the ${'$'}DEVICE entry
 * puts this device on the list beside tv.
 */
const val TWO_DEVICES = """"devices":[{"id":"${'$'}DEVICE"},{"id":"tv"}]"""
/**
 * At 9000 per track, tracks do not end during the waits, unlike MEDIA's 1500.
 */
const val LONG_MEDIA = """{"media":{"${'$'}SERVER/music/stream/1":9000,"${'$'}SERVER/music/stream/2":9000}}"""

fun server(event: String, data: String = "{}") = """{"server":"$event","data":$data}"""
/** The JSON of the first line that starts with [prefix]. */
fun List<String>.json(prefix: String) = JSONObject(first { it.startsWith(prefix) }.substring(prefix.length).trim())
/** The positions of the printed timeupdates, in order. */
fun List<String>.positions() = filter { it.startsWith("event timeupdate ") }.map { JSONObject(it.removePrefix("event timeupdate ")).getDouble("position") }

@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    @Test fun enableAuthorityJoinsWithTheSessionCookie() {
        val runner = AppRunner()
        // The cookie is stored for the server URL before the run, and the connect line shows that
        // the app sent it when connecting.
        CookieManager.getInstance().setCookie(runner.server.url, "sid=abc")
        val out = runner.run(listOf(AUTH, wait(1000), call("getDeviceId"), call("getDeviceId")))
        out.has("""resolve enableAuthority {"deviceId":"${runner.deviceId}","v2ok":true}""")
        out.has("""server <- connect {"cookie":"sid=abc"}""")
        out.has("""server <- dev:join {"username":"alice","deviceLabel":"Pixel","userAgent":"Music Android"}""")
        out.has("""server <- auth:user {"username":"alice"}""")
        out.has("""server <- np {"clear":true}""")
        // Both calls give the same id, so the id does not change from one call to the next.
        assertEquals(2, out.count { it == """resolve getDeviceId {"deviceId":"${runner.deviceId}"}""" })
    }

    @Test fun v2AttachesInsteadOfJoining() {
        val out = AppRunner().run(listOf(AUTH_V2, wait(1000)))
        // With v2 the device attaches to a session instead of joining, and it still sends
        // auth:user.
        out.has("""server <- s:attach {"deviceLabel":"Pixel","userAgent":"Music Android"}""")
        out.has("""server <- auth:user {"username":"alice"}""")
        out.hasNo("server <- dev:join")
    }

    @Test fun presenceFollowsPlaybackAndTheShareSetting() {
        val out = AppRunner().run(listOf(MEDIA, AUTH, wait(800), QUEUE, wait(600), call("pause"), wait(300), call("play"), wait(300),
            call("setPresenceShare", """{"share":false}"""), wait(300)))
        out.after("resolve setQueue").has("""server <- np {"title":"One","artist":null,"trackId":1""")
        out.after("resolve pause").has("""server <- np {"clear":true}""")
        out.after("resolve play").has("""server <- np {"title":"One"""")
        out.after("resolve setPresenceShare").has("""server <- np {"clear":true}""")
        // There are exactly two np titles, one after setQueue and one after play; pause and
        // share=false each send clear instead.
        assertEquals(2, out.count { it.startsWith("""server <- np {"title":"One"""") })
    }

    @Test fun intentIsRelayedAndNeedsAnEvent() {
        // The second intent call has {} as its data and is rejected for lacking an event.
        val out = AppRunner().run(listOf(AUTH, wait(800), call("intent", """{"event":"s:join","payload":{"code":"X1"}}"""), wait(300), call("intent")))
        out.has("""server <- s:join {"code":"X1"}""")
        out.has("reject intent no event")
    }

    @Test fun activeDeviceSendsItsStateAndObeysCommands() {
        val out = AppRunner().run(listOf(LONG_MEDIA, AUTH, wait(800), server("dev:list", """{"activeId":"${'$'}DEVICE",$TWO_DEVICES}"""),
            SYNC_QUEUE, wait(2200), call("pause"), call("seek", """{"position":1.5}"""), wait(300),
            server("dev:cmd", """{"action":"queue","ids":[7]}"""), server("dev:cmd", """{"action":"toggle"}"""), wait(300),
            server("dev:cmd", """{"action":"next"}"""), wait(800)))
        out.has("""server <- dev:state {"trackId":1,"position":""")
        // After pause and seek, the reported state carries the new position 1.5 with paused true.
        out.after("resolve seek").has("""server <- dev:state {"trackId":1,"position":1.5,"paused":true""")
        // The queue command is not handled natively but passed to JS as devCmd, while toggle and
        // next act on the player.
        out.has("""event devCmd {"action":"queue","ids":[7]}""")
        out.after("""event devCmd""").has("""event state {"state":"playing"}""")
        out.has("""event advanced {"index":1,"trackId":2}""")
    }

    @Test fun anotherActiveDevicePausesThisOneAndItsStateReachesJs() {
        val out = AppRunner().run(listOf(LONG_MEDIA, AUTH, wait(800), SYNC_QUEUE, wait(600),
            server("dev:list", """{"activeId":"tv",$TWO_DEVICES}"""), server("dev:state", """{"trackId":5,"position":3}"""), wait(300),
            server("dev:cmd", """{"action":"next"}"""), wait(300)))
        // A dev:list that names tv as active pauses local playback. tv's dev:state goes to JS as
        // remoteDevState, dev:cmd next is ignored, and this device sends no dev:state of its own.
        out.after("""event state {"state":"playing"}""").has("""event state {"state":"paused"}""")
        out.has("""event remoteDevState {"trackId":5,"position":3}""")
        out.hasNo("""event advanced {"index":1""")
        out.hasNo("server <- dev:state")
    }

    @Test fun followerPlaysTheLeadersState() {
        val out = AppRunner().run(listOf(LONG_MEDIA, AUTH, wait(800),
            server("dev:list", """{"activeId":"tv","alsoIds":["${'$'}DEVICE"],$TWO_DEVICES}"""),
            server("dev:state", """{"trackId":2,"position":3,"paused":false}"""), wait(800)))
        out.has("""event state {"state":"playing"}""")
        // alsoIds lists this device as a follower, so the leader's state starts track 2 near
        // position 3 without any setQueue.
        assertTrue(out.after("""event state {"state":"playing"}""").positions().first() >= 3.0)
    }

    @Test fun sessionHostPublishesAndObeysTransport() {
        val out = AppRunner().run(listOf(LONG_MEDIA, AUTH, wait(800), server("sync:joined", """{"host":"alice"}"""), wait(200),
            SYNC_QUEUE, wait(2200), call("pause"), wait(200), call("seek", """{"position":2}"""),
            server("sync:transport", """{"dir":"next"}"""), wait(800), server("sync:ended"), wait(200), server("sync:transport"), wait(500)))
        // sync:joined with host alice, the authority's own username, makes this device the host:
        // it publishes each track start, pause and seek as sync:control, plus heartbeats.
        out.has("""server <- sync:control {"trackId":1,"action":"track","position":0,"paused":false""")
        out.has("""server <- sync:heartbeat {"trackId":1""")
        out.has("""server <- sync:control {"trackId":1,"action":"pause"""")
        out.has("""server <- sync:control {"trackId":1,"action":"seek","position":2,""")
        out.has("""event advanced {"index":1,"trackId":2}""")
        // sync:transport next advances the queue once; after sync:ended, the empty transport moves
        // nothing and no local ended event is emitted.
        out.hasNo("""event advanced {"index":2""")
        out.hasNo("event ended")
    }

    @Test fun sessionMemberFollowsStateAndDrift() {
        val out = AppRunner().run(listOf(LONG_MEDIA, AUTH, wait(800), SYNC_QUEUE.replace("true", "false"),
            server("sync:members", """{"host":"bob"}"""), server("sync:state", """{"trackId":2,"position":2,"paused":false}"""), wait(800),
            server("sync:drift", """{"position":6,"paused":false}"""), wait(600), server("sync:left"),
            server("sync:state", """{"trackId":1,"position":0,"paused":false}"""), wait(500)))
        // host bob differs from alice, so this device follows: sync:state starts track 2 near
        // position 2, and sync:drift moves it to 6 or beyond.
        out.has("""event advanced {"index":1,"trackId":2}""")
        assertTrue(out.after("""event state {"state":"playing"}""").positions().first() >= 2.0)
        assertTrue(out.positions().any { it >= 6 })
        // After sync:left, a new sync:state is ignored, so index 0 never returns, and as a member
        // this device sends no sync:control.
        out.hasNo("""event advanced {"index":0""")
        out.hasNo("server <- sync:control")
    }

    @Test fun joinRequestsInTheBackgroundAreAnsweredFromTheNotification() {
        val out = AppRunner().run(listOf(AUTH, wait(800), """{"lifecycle":"pause"}""",
            server("s:joinAsked", """{"requestId":"r1","from":"Bob"}"""), wait(300), """{"tap":"Accept"}""", wait(300),
            server("sync:requested", """{"requestId":"r2","from":"Cy"}"""), wait(300), """{"tap":"Deny"}""", wait(300),
            server("sync:requested", """{"from":"Dan"}"""), """{"lifecycle":"resume"}""",
            server("s:joinAsked", """{"requestId":"r3","from":"Eve"}"""), wait(300), """{"tap":"Accept"}""", wait(300)))
        // While the app is paused in the background, s:joinAsked and sync:requested each post a
        // notification. Accept on the first sends s:approveJoin and Deny on the second sends
        // sync:reject, following the v2 flag carried in each button.
        out.has("""server <- s:approveJoin {"requestId":"r1"}""")
        out.has("""server <- sync:reject {"requestId":"r2"}""")
        // After resume, the r3 request posts no notification, so the Accept tap finds no button
        // and prints no action Accept.
        out.after("server <- sync:reject").has("no action Accept")
        out.hasNo("""server <- s:approveJoin {"requestId":"r3"}""")
    }

    @Test fun stampsUseTheServerClock() {
        val runner = AppRunner(clockOffsetMs = 3_600_000)
        val out = runner.run(listOf(LONG_MEDIA, AUTH, wait(2000), server("dev:list", """{"activeId":"${'$'}DEVICE",$TWO_DEVICES}"""),
            server("sync:joined", """{"host":"alice"}"""), SYNC_QUEUE, wait(1000)))
        for (event in listOf("server <- dev:state", "server <- sync:control"))
            // The server clock runs 3_600_000 ms (one hour) ahead of the device, so a ts within
            // 10_000 ms of server.now() holds only if stamps are taken in server time.
            assertEquals(runner.server.now().toDouble(), out.json(event).getLong("ts").toDouble(), 10_000.0)
    }

    @Test fun v2PlaysTheSharedItemAtTheLivePositionAndReports() {
        val runner = AppRunner(clockOffsetMs = 3_600_000)
        val out = runner.run(listOf("""{"media":{"${'$'}SERVER/music/stream/1":5500}}""", AUTH_V2, wait(2000),
            server("session:state", """{"anchor":{"position":2,"atTs":${runner.server.now()},"paused":false},"item":{"trackId":1},"clockOwner":"${'$'}DEVICE"}"""),
            wait(5000)))
        out.has("""event session {"anchor":{"position":2,""")
        // Playback starts at the anchor position carried forward to the current shared time, so
        // the first reported position is already past 2.5.
        assertTrue(out.after("""event state {"state":"playing"}""").positions().first() >= 2.5)
        out.has("""server <- s:tick {"position":""")
        // With 5500 of media and a start near 2, the track ends within the 5000 wait. The end goes
        // to the server as s:ended, with url null because the item has no source, and no local
        // ended event is emitted.
        out.has("""server <- s:ended {"trackId":1,"url":null}""")
        out.hasNo("event ended")
    }

    @Test fun v2SoloPauseFollowsTheSessionBarAndResumeRejoins() {
        // me lists this device as not playing, and the replace below switches it to playing.
        val me = """"participants":[{"deviceId":"${'$'}DEVICE","playing":false}]"""
        val out = AppRunner().run(listOf(LONG_MEDIA, AUTH_V2, wait(1000),
            server("session:state", """{"anchor":{"position":0,"atTs":0,"paused":false},"item":{"trackId":1}}"""), wait(800),
            """{"tap":"Next"}""", """{"tap":"Previous"}""", server("session:meta", "{$me}"), wait(800),
            server("session:meta", "{${me.replace("false", "true")}}"), wait(800)))
        out.has("server <- s:next")
        out.has("server <- s:prev")
        // In a v2 session, the notification's Next and Previous are sent as s:next and s:prev and
        // do not move the local queue.
        out.hasNo("""event advanced""")
        out.has("""event state {"state":"paused"}""")
        out.has("""event session {"barPos":0,"barPaused":false}""")
        // Not playing in session:meta pauses locally and reports the session bar; playing again
        // rejoins and resumes.
        out.after("""event session {"barPos"""").has("""event state {"state":"playing"}""")
    }

    @Test fun v2ArmingReportsReadyThenStartsAtTheSharedTime() {
        val runner = AppRunner()
        // The item names a source page, which the source step maps to stream 1.
        val item = """"item":{"trackId":1,"source":{"url":"${'$'}SERVER/p/1"}}"""
        val out = runner.run(listOf(LONG_MEDIA, """{"source":{"${'$'}SERVER/p/1":"${'$'}SERVER/music/stream/1"}}""", AUTH_V2, wait(1000),
            server("session:state", """{"arming":true,"armKey":"k1","anchor":{"position":0,"atTs":0,"paused":false},$item}"""), wait(1000),
            server("session:anchor", """{"hard":false,"anchor":{"position":0,"atTs":${runner.server.now() + 3000},"paused":false},$item}"""), wait(300),
            server("session:queue", """{"items":[]}"""), wait(2000)))
        // Arming reports s:ready with the armKey and holds playback paused.
        out.has("""server <- s:ready {"key":"k1"}""")
        out.after("""event session {"arming"""").has("""event state {"state":"paused"}""")
        // The anchor lies 3000 ms ahead and the queue arrives about 300 ms after it, so playing
        // first after the items event shows that the start waits for the shared time.
        out.after("""event session {"items"""").has("""event state {"state":"playing"}""")
    }

    @Test fun v2DriftIsCorrectedBySeeking() {
        val runner = AppRunner()
        val out = runner.run(listOf(LONG_MEDIA, AUTH_V2, wait(1000),
            server("session:state", """{"anchor":{"position":0,"atTs":0,"paused":false},"item":{"trackId":1}}"""), wait(800),
            server("session:anchor", """{"hard":false,"anchor":{"position":5,"atTs":${runner.server.now()},"paused":false},"item":{"trackId":1}}"""),
            wait(2500)))
        // Playback starts near 0 and only about 3.3 s pass over the two waits, so reaching 5 shows
        // a seek to the anchor even though hard is false.
        assertTrue(out.positions().any { it >= 5 })
    }
}
