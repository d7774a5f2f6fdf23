/*
 * Drives OpenVPN connections through the bridge. The profile is stored, each connect asks for the
 * VPN permission, and the harness runs the service that connect starts. Every state change reaches
 * the page as an __androidOvpn script. A local ServerSocket acts as the VPN server and a
 * MockWebServer as a DNS-over-HTTPS resolver that answers 127.0.0.1. The tests cover connecting
 * and disconnecting, an unreachable server with its 45 s limit, the DoH lookup of a host name, and
 * how log lines map to a failure reason.
 */
package tv.ralnetia.app

import android.app.Activity
import android.content.Context
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Job 11: OpenVPN through the Bridge and the stand-in service the app starts; RalnetiaOVpn's failure reasons. */
class VpnTest : AppTest() {
    private val local = InetAddress.getByName("127.0.0.1")
    private val vpnServer = ServerSocket(0, 50, local)
    private val doh = serve {
        // Answers every lookup with one A record for 127.0.0.1.
        MockResponse().setHeader("Content-Type", "application/dns-json").setBody("""{"Answer":[{"type":1,"data":"127.0.0.1"}]}""")
    }

    /**
     * Reads a private field of the RalnetiaOVpn object by reflection.
     */
    private fun priv(name: String) =
        RalnetiaOVpn::class.java.getDeclaredField(name).apply { isAccessible = true }.get(RalnetiaOVpn)

    @Before
    fun localResolverAndStateOff() {
        // RalnetiaOVpn keeps the first application context of the run (appCtx): the resolver goes there too.
        for (c in listOfNotNull(app, priv("appCtx") as Context?))
            c.getSharedPreferences("ovpn", Context.MODE_PRIVATE).edit()
                .putString("doh", "http://127.0.0.1:${doh.port}/resolve?type=A&name=").commit()
        // Disconnects and runs the resulting service work so each test starts from the off state;
        // clearing the scripts then limits states() to this test's reports.
        instr.runOnMainSync { RalnetiaOVpn.disconnect(app); Harness.runStartedServices(app) }
        instr.runOnMainSync { webView.scripts.clear() }
    }

    @After
    fun closeServers() { doh.shutdown(); vpnServer.close() }

    /**
     * Collects the first string argument of each __androidOvpn call, in the order the scripts were
     * sent.
     */
    private fun states() = scripts().mapNotNull { Regex("__androidOvpn\\(\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
    /**
     * Runs the started services on every poll, since connecting starts them and they only run when
     * the harness runs them.
     */
    private fun until(state: String) = waitFor(20000) {
        instr.runOnMainSync { Harness.runStartedServices(app) }
        state in states()
    }
    private fun info() = JSONObject(call { bridge.ovpnInfo() })
    /** Stores the profile and connects; the system's VPN permission dialog (asked on each connect) answers [ok]. */
    private fun connect(conf: String, user: String = "", ok: Boolean = true) {
        call { bridge.ovpnSetProfile(conf, user, "geheim") }
        call { bridge.ovpnConnect(true) }
        var ask: ShadowActivity.IntentForResult? = null
        assertTrue(waitFor(10000) { // (the start asked for the notification permission before)
            // Drains activities started for a result until the one with RalnetiaOVpn.REQUEST
            // appears.
            ask = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode == RalnetiaOVpn.REQUEST }
            ask != null
        })
        // Delivers the answer to the permission request as if the user had accepted or refused it.
        instr.runOnMainSync { shadowOf(activity).receiveResult(ask!!.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
    }

    @Test
    fun connectsShowsInfoAndDisconnects() {
        connect("client\nremote 127.0.0.1 ${vpnServer.localPort} tcp\nauth-user-pass\n", "max")
        assertTrue(until("an"))
        // Between connect and on, the page sees no state other than "verbindet".
        assertEquals(listOf("verbindet", "an"), states().distinct())
        val info = info()
        assertEquals("an", info.getString("state"))
        assertEquals("127.0.0.1", info.getString("server"))
        assertEquals("max", info.getString("user"))
        call { bridge.ovpnConnect(false) }
        assertTrue(until("aus"))
        assertEquals("aus", info().getString("state"))
    }

    @Test
    fun unreachableServerEndsInErrorWithReason() {
        val port = vpnServer.localPort
        vpnServer.close() // nothing listens there now
        val t0 = System.currentTimeMillis()
        connect("client\nremote 127.0.0.1 $port tcp\n")
        assertTrue(until("fehler"))
        assertTrue(System.currentTimeMillis() - t0 > 4000) // the stand-in gives up no sooner than 4.5 s
        val info = info()
        assertEquals("fehler", info.getString("state"))
        assertTrue(info.getString("error").isNotEmpty())
        assertTrue(call { bridge.ovpnLog() }.contains("No remote could be reached"))

        // past 45 s the app stops the service first: its not-connected report keeps the reason shown
        connect("client\nremote 127.0.0.1 $port tcp\n")
        // Waits until the log shows a second attempt under way before the main clock is advanced.
        assertTrue(waitFor(10000) { instr.runOnMainSync { Harness.runStartedServices(app) }; call { bridge.ovpnLog() }.contains("Attempting") })
        // Advances the main thread by 46 s, past the 45 s limit.
        Harness.idleMain(46000)
        instr.runOnMainSync { Harness.runStartedServices(app) }
        assertEquals("fehler", info().getString("state"))
        assertEquals("Keine Verbindung nach 45 Sekunden", info().getString("error"))
    }

    @Test
    fun hostNameIsLookedUpOverDoh() {
        // "localhost" (from /etc/hosts): the app's own system lookup of the name for its log line stays local.
        connect("client\nremote localhost ${vpnServer.localPort} tcp\n")
        assertTrue(until("an"))
        assertTrue(call { bridge.ovpnLog() }.contains("DNS: localhost → 127.0.0.1 (sicher nachgeschlagen)"))
        val req = doh.takeRequest()
        assertEquals("/resolve?type=A&name=localhost", req.path)
        assertEquals("application/dns-json", req.getHeader("accept"))
    }

    @Test
    fun failureReasons() {
        // Gets reflective handles to the log list, addLog and reason so the test can feed log
        // lines and read the reason they produce.
        val lines = priv("logLines") as MutableList<*>
        val addLog = RalnetiaOVpn::class.java.getDeclaredMethod("addLog", String::class.java).apply { isAccessible = true }
        val reason = RalnetiaOVpn::class.java.getDeclaredMethod("reason").apply { isAccessible = true }
        fun reasonFor(vararg log: String): String {
            // The list is cleared under its own lock, and then each given line is added through
            // addLog.
            synchronized(lines) { lines.clear() }
            log.forEach { addLog.invoke(RalnetiaOVpn, it) }
            return reason.invoke(RalnetiaOVpn) as String
        }
        assertEquals("Benutzername oder Passwort falsch", reasonFor("AUTH: Received control message: AUTH_FAILED"))
        assertTrue(reasonFor("TCP: connect to [AF_INET]10.1.2.3:443 failed: Connection timed out")
            .startsWith("Der VPN-Server antwortet nicht"))
        assertEquals("Die .ovpn-Datei passt nicht", reasonFor("Options error: Unrecognized option or missing parameter(s)"))
        assertEquals("Benutzername oder Passwort falsch", reasonFor("Connection timed out", "AUTH_FAILED")) // first pattern wins
        // An empty log gives the 45-second message.
        assertEquals("Keine Verbindung nach 45 Sekunden", reasonFor())
        // A profile with no remote line cannot be read and ends in an error.
        connect("client\nauth-user-pass\n", "max") // no remote
        assertTrue(until("fehler"))
        assertTrue(info().getString("error").startsWith("Die .ovpn-Datei lässt sich nicht lesen: "))
        instr.runOnMainSync { webView.scripts.clear() }
        // Refusing the VPN permission ends in an error that names the refusal.
        connect("client\nremote 127.0.0.1 ${vpnServer.localPort} tcp\n", ok = false)
        assertTrue(until("fehler"))
        assertEquals("VPN-Erlaubnis wurde abgelehnt", info().getString("error"))
    }
}
