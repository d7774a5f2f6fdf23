/*
 * Tests the chat push path end to end against one local server that plays both roles: WebSocket
 * upgrades on the realtime path go to a listener that captures the socket and every text frame the
 * app sends, and any other request is recorded in rpc and answered with `{"ok":true,"msgs":…}`
 * built from msgs. A test changes msgs before it triggers a check, so the next answer carries the
 * new messages. The first test follows configure, join, hide, broadcast, notify, seen and reopen
 * in that order, because each step relies on the state the previous one left behind. The last test
 * calls ChatPush.check directly to pin down the watermark rule.
 */
package tv.ralnetia.app

import java.net.InetAddress
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    private lateinit var server: MockWebServer
    /**
     * JSON array of messages put into every RPC answer; volatile because the server thread reads
     * it while the test thread replaces it.
     */
    @Volatile private var msgs = "[]"
    /**
     * Every non-WebSocket request, in arrival order; the last entry's body holds the parameters of
     * the latest check.
     */
    private val rpc = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Text frames the app sent over the socket, such as its channel join.
     */
    private val received = CopyOnWriteArrayList<String>()
    /**
     * Server-side end of the app's WebSocket, set when the upgrade opens; the test sends
     * broadcasts through it.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * Shadow of the notification manager, fetched again on each access.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun startServer() {
        // Only paths starting with /realtime/v1/websocket are upgraded; everything else counts as
        // an RPC.
        server = serve { request ->
            if (request.path!!.startsWith("/realtime/v1/websocket")) MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
            })
            else { rpc.add(request); MockResponse().setBody("""{"ok":true,"msgs":$msgs}""") }
        }
    }

    @After
    fun stopServer() {
        // The started ChatPushService is taken out of Harness.services and destroyed on the main
        // thread, then the socket is closed with the normal closure code 1000 and the server is
        // shut down.
        instr.runOnMainSync { Harness.services.remove(ChatPushService::class.java.name)?.destroy() }
        socket?.close(1000, null)
        server.shutdown()
    }

    private fun runServices() = instr.runOnMainSync { Harness.runStartedServices(app) }

    @Test
    fun pushNotifiesWhileHiddenAndOpensChat() {
        // The topic comes from the mac in lower case without colons, plus the key:
        // AA:BB:CC:00:11:22 and s3 give realtime:imp-aabbcc001122-s3, as expected below.
        call { bridge.chatPush(JSONObject().put("url", "http://127.0.0.1:${server.port}/").put("apikey", "k1")
            .put("mac", "AA:BB:CC:00:11:22").put("key", "s3").put("on", true).toString()) }
        runServices()
        val topic = "realtime:imp-aabbcc001122-s3"
        assertTrue(waitFor(15000) { received.any { JSONObject(it).let { m -> m.getString("event") == "phx_join" && m.getString("topic") == topic } } })
        // The first request the server saw is the upgrade, carrying the apikey and vsn=1.0.0 in
        // its query.
        assertEquals("/realtime/v1/websocket?apikey=k1&vsn=1.0.0", server.takeRequest().path)
        assertTrue(waitFor(15000) { rpc.isNotEmpty() }) // the check on connect, nothing new yet

        instr.runOnMainSync { controller.pause().stop() } // hidden: the activity sends "bg"
        runServices()
        // Set before the broadcast so the check it triggers finds message 5.
        msgs = """[{"id":5,"a":true,"t":"Hallo"}]"""
        // A broadcast whose payload event is "msg" is what makes the service check while the
        // activity is hidden.
        socket!!.send(JSONObject().put("topic", topic).put("event", "broadcast").put("payload", JSONObject().put("event", "msg")).toString())
        assertTrue(waitFor(15000) { nm.getNotification(ChatPush.NOTE_MSG) != null })
        val n = nm.getNotification(ChatPush.NOTE_MSG)
        assertEquals("Hallo", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        // Tapping the notification must bring the chat up, so its content intent carries
        // imptv.openChat=true.
        assertTrue(open.getBooleanExtra("imptv.openChat", false))

        // Marking 5 as seen removes the notification and stores seen=5.
        call { bridge.chatSeen(5) }
        runServices()
        assertNull(nm.getNotification(ChatPush.NOTE_MSG))
        assertEquals(5L, ChatPush.prefs(app).getLong("seen", 0))
        call { bridge.chatPush("""{"on":true}""") } // no mac and key: the same topic, its markers stay
        runServices()
        assertEquals(5L, ChatPush.prefs(app).getLong("seen", 0))

        // Delivering the notification's intent to the resumed activity makes the page receive
        // window.__openChat.
        instr.runOnMainSync { controller.restart().resume().newIntent(open) }
        assertTrue(waitFor(5000) { scripts().any { it.contains("window.__openChat") } })
        runServices()

        // the repeating alarm the config armed asks the service for a check
        val sam = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exactly one wakeup alarm may exist; its interval is 15 × 60,000 = 900,000 ms.
        val alarm = sam.scheduledAlarms.single { it.type == AlarmManager.ELAPSED_REALTIME_WAKEUP }
        assertEquals(15 * 60_000L, alarm.interval)
        instr.runOnMainSync { sam.fireAlarm(alarm) }
        assertTrue(waitFor(5000) { shadowOf(app).peekNextStartedService()?.action == "check" })
    }

    @Test
    fun openChatExtraAtStartIsTakenOnce() {
        // Instead of a new intent, the activity is rebuilt with the extra already in its starting
        // intent.
        val i = Intent(app, MainActivity::class.java).putExtra("imptv.openChat", true)
        instr.runOnMainSync { controller.pause().stop().destroy(); controller = Robolectric.buildActivity(MainActivity::class.java, i).setup() }
        // The first take consumes the flag and the second returns false.
        assertTrue(call { bridge.takeOpenChat() })
        assertFalse(call { bridge.takeOpenChat() })
    }

    @Test
    fun checkWatermarkRule() {
        // Seen is 3 and notified is 5, so the check asks only for ids after 5.
        ChatPush.prefs(app).edit().putString("url", "http://127.0.0.1:${server.port}/").putString("mac", "aa")
            .putString("key", "k").putLong("seen", 3).putLong("notified", 5).commit()
        // Of these, 4 is at or below 5, 6 is marked read (r), and 9 has no a, so only 7 and 8
        // count.
        msgs = """[{"id":4,"a":true,"t":"alt"},{"id":6,"a":true,"r":true,"t":"gelesen"},{"id":7,"a":true,"t":"eins"},
            {"id":8,"a":true,"t":"zwei"},{"id":9,"t":"vom Gerät"}]"""
        ChatPush.check(app, OkHttpClient(), false)
        // p_after is the larger of seen (3) and notified (5).
        assertEquals(5L, JSONObject(rpc.last().body.readUtf8()).getLong("p_after"))
        // notified goes to the highest id returned, 9, even though that message is from the
        // device.
        assertEquals(9L, ChatPush.prefs(app).getLong("notified", 0))
        val n = nm.getNotification(ChatPush.NOTE_MSG)
        assertEquals("zwei", n.extras.getString(Notification.EXTRA_TEXT))
        // The title counts the two qualifying messages, and the text is the later one, "zwei".
        assertEquals("Neue Nachricht vom Support (2)", n.extras.getString(Notification.EXTRA_TITLE))

        ChatPush.cancelMsg(app)
        msgs = """[{"id":12,"a":true,"t":"sichtbar"}]"""
        ChatPush.check(app, OkHttpClient(), true) // visible: nothing shown, yet the watermark moves
        assertNull(nm.getNotification(ChatPush.NOTE_MSG))
        assertEquals(12L, ChatPush.prefs(app).getLong("notified", 0))

        // seen 20 now exceeds notified 12, so it becomes the lower bound.
        ChatPush.prefs(app).edit().putLong("seen", 20).commit()
        msgs = """[{"id":15,"a":true,"t":"schon gesehen"}]"""
        ChatPush.check(app, OkHttpClient(), false)
        assertEquals(20L, JSONObject(rpc.last().body.readUtf8()).getLong("p_after"))
        assertNull(nm.getNotification(ChatPush.NOTE_MSG))
        // Message 15 is at or below 20, so nothing is shown and notified stays at 12.
        assertEquals(12L, ChatPush.prefs(app).getLong("notified", 0))

        ChatPush.prefs(app).edit().clear().commit()
        ChatPushAlarm().onReceive(app, Intent()) // not configured: the alarm starts nothing
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
