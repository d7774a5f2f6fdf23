/*
 * Keeps one OpenVPN connection for the app: a stored .ovpn profile with optional user and
 * password, the VPN permission step, a 45-second watchdog, and a status string pushed to a
 * listener. connect first asks the platform for VPN permission. If a dialog is needed, the caller
 * must pass its result to onPermission; otherwise start runs directly. start clears the log and
 * arms the timeout. It then rewrites remote hostnames to addresses through DNS-over-HTTPS on a
 * background thread, and launch hands the parsed profile to the library on the main thread. An
 * attempt counter, bumped whenever a try ends or is replaced, lets stale timeouts and lookups drop
 * out.
 */
package tv.ralnetia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.privateinternetaccess.android.PIACallbacks
import com.privateinternetaccess.android.PIAOpenVPNTunnelLibrary
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.DeviceStateReceiver
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VPNNotifications
import de.blinkt.openvpn.core.VpnStatus
import java.io.StringReader
import org.json.JSONObject

/**
 * OpenVPN (.ovpn) für RalnetiaTV auf Basis der PIA-OpenVPN-Bibliothek:
 * hier werden Profil, Erlaubnis und Statusanzeige verwaltet.
 */
object RalnetiaOVpn {

    fun available(): Boolean = true

    /**
     * Request code for the VPN permission dialog; the hosting activity must match it in its result
     * handler and call onPermission with the outcome.
     */
    const val REQUEST = 7312

    /**
     * Written only through update, which also notifies the listener; volatile so readers on other
     * threads see the latest value.
     */
    @Volatile var state: String = "aus"          // aus | verbindet | an | fehler | kein Zugang
        private set
    @Volatile var lastError: String = ""
        private set
    /**
     * Invoked synchronously from update with (state, error), on whatever thread called update,
     * including library listener callbacks.
     */
    var listener: ((String, String) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private const val TIMEOUT_MS = 45000L
    /**
     * Start time of the latest try; the NOPROCESS check in stateListener ignores reports that
     * arrive within 4 s of it.
     */
    @Volatile private var startedAt = 0L

    /**
     * Bounded to 80 entries of at most 300 characters; every access locks on the deque itself
     * because the lookup thread and the log listener also add to it.
     */
    private val logLines = ArrayDeque<String>()   // zuletzt gelesene OpenVPN-Meldungen
    fun log(): String = synchronized(logLines) { logLines.joinToString("\n") }

    /**
     * Scans the collected log with pattern groups in a fixed order, and the first match wins. A
     * log with both an auth failure and a TLS timeout reports the password message. Without a
     * match, the message gives 45000 / 1000 = 45 seconds.
     */
    private fun reason(): String {
        val t = log()
        return when {
            t.contains(Regex("execut|execul|minivpn|Cannot run program|error=8|error=13|No such file", RegexOption.IGNORE_CASE)) ->
                "Das OpenVPN-Programm startet auf diesem Gerät nicht"
            t.contains(Regex("AUTH_FAILED|auth.?fail", RegexOption.IGNORE_CASE)) ->
                "Benutzername oder Passwort falsch"
            t.contains(Regex("TLS key negotiation failed|TLS handshake failed|Connection timed out|Network is unreachable", RegexOption.IGNORE_CASE)) ->
                "Der VPN-Server antwortet nicht – andere .ovpn-Datei probieren (UDP statt TCP oder anderer Standort)"
            t.contains(Regex("Options error|Unrecognized option|parse", RegexOption.IGNORE_CASE)) ->
                "Die .ovpn-Datei passt nicht"
            else -> "Keine Verbindung nach ${TIMEOUT_MS / 1000} Sekunden"
        }
    }
    /**
     * Each start takes ++attempt as its own id; its timeout and launch posts run only while the id
     * still matches, so any later increment cancels them.
     */
    private var attempt = 0   // zählt Versuche; Timeouts alter Versuche greifen nicht
    private var inited = false
    private var appCtx: Context? = null

    // ---- Initialisierung ----
    fun initLibrary(c: Context) {
        // Prevents registering the listeners twice, which would duplicate every state change and
        // log line.
        if (inited) return
        inited = true
        // dohLookup and the log listener read this. Until it is set, lookups use the built-in
        // resolvers and log items are dropped.
        appCtx = c.applicationContext
        PIAOpenVPNTunnelLibrary.init(c.applicationContext, notifications, callbacks)
        VpnStatus.addStateListener(stateListener)
        try {
            VpnStatus.addLogListener(logListener)   // OpenVPN-Meldungen mitlesen
        } catch (t: Throwable) { }
    }

    // ---- Profil (gespeichert) ----
    private fun prefs(c: Context) = c.getSharedPreferences("ovpn", Context.MODE_PRIVATE)
    /**
     * A blank value means no profile; connect, startIfWanted and setProfile all treat it as no
     * access.
     */
    fun config(c: Context): String = prefs(c).getString("conf", "") ?: ""
    fun user(c: Context): String = prefs(c).getString("user", "") ?: ""
    fun autoStart(c: Context): Boolean = prefs(c).getBoolean("auto", false)

    /** Setzt Profil. Ist bereits verbunden, wird neu verbunden, damit der Zugang gilt. */
    fun setProfile(a: Activity, conf: String, user: String, pass: String) {
        // The config is compared trimmed, so only surrounding whitespace changes count as
        // unchanged; user and password are compared as given.
        val changed = (conf.trim() != config(a)) || (user != RalnetiaOVpn.user(a)) || (pass != (prefs(a).getString("pass", "") ?: ""))
        prefs(a).edit().putString("conf", conf.trim()).putString("user", user).putString("pass", pass).apply()
        // Values are saved before any early return, so they apply on the next connect even when
        // nothing is running.
        if (state == "aus") return                     // nirgends verbunden → nichts zu tun
        if (conf.isBlank()) { disconnect(a); return }  // war verbunden, jetzt ohne Zugang → trennen
        if (!changed) return                           // Zugang unverändert → nicht neu verbinden
        // State may also be 'fehler' or 'kein Zugang' here; then the service is stopped but not
        // restarted.
        val wasOn = (state == "an" || state == "verbindet")
        disconnect(a)
        // The reconnect runs 2 s after disconnect, and only if state is still 'aus' then; a manual
        // connect in between cancels it.
        if (wasOn) main.postDelayed({ try { if (state == "aus") connect(a) } catch (t: Throwable) {} }, 2000)
    }
    fun setAutoStart(c: Context, on: Boolean) { prefs(c).edit().putBoolean("auto", on).apply() }

    fun startIfWanted(a: Activity) {
        if (config(a).isBlank()) return
        if (autoStart(a)) connect(a)
    }

    // ---- Verbindung ----
    fun connect(a: Activity) {
        if (config(a).isBlank()) { update("kein Zugang", ""); return }
        // prepare returns null once permission is granted; an exception is treated the same, so
        // start runs and any failure surfaces later through the library.
        val need: Intent? = try { VpnService.prepare(a) } catch (t: Throwable) { null }
        if (need != null) {
            try { a.startActivityForResult(need, REQUEST) }
            catch (t: Throwable) { update("fehler", "VPN-Erlaubnis lässt sich nicht anzeigen") }
            return
        }
        start(a.applicationContext)
    }

    fun onPermission(a: Activity, ok: Boolean) {
        // A grant goes straight to start without calling prepare again.
        if (ok) start(a.applicationContext) else update("fehler", "VPN-Erlaubnis wurde abgelehnt")
    }

    private fun start(c: Context) {
        // Clearing here means reason() only sees messages from this try.
        synchronized(logLines) { logLines.clear() }   // Log für den neuen Versuch leeren
        update("verbindet", "")
        // If attempt was 3, this try owns 4; a disconnect or a connected report moves it to 5 and
        // this timeout then does nothing.
        val myAttempt = ++attempt          // Timeout nur für DIESEN Versuch
        startedAt = System.currentTimeMillis()
        // nach 45 s ohne Verbindung abbrechen und den Grund melden
        main.postDelayed({
            // The id rules out older tries; the state check skips a try that already ended as
            // 'aus' or 'fehler' without changing attempt.
            if (myAttempt == attempt && state == "verbindet") {
                // The reason is taken before the stop request is sent.
                val r = reason()
                try { c.startService(Intent(c, OpenVPNService::class.java).setAction("de.blinkt.openvpn.DISCONNECT_VPN")) } catch (t: Throwable) {}
                update("fehler", r)
            }
        }, TIMEOUT_MS)
        // Hostnamen der Zugangsdatei über sicheres DNS (DoH) auflösen
        Thread {
            // Network I/O cannot run on the main thread; any exception falls back to the unchanged
            // stored config.
            val conf = try { resolveRemotes(config(c)) } catch (t: Throwable) { config(c) }
            // If the try was cancelled during the lookup, nothing is launched.
            main.post { if (myAttempt == attempt) launch(c, conf) }
        }.start()
    }

    // ---- Host-DNS ----
    // RalnetiaTV löst den Servernamen der .ovpn-Zugangsdatei selbst über sicheres
    // DNS (DoH, direkte IP-Adressen, kein Hostname nötig) auf und setzt die Adresse ein.

    private fun addLog(line: String) = synchronized(logLines) {
        // Same bounds as the log listener: 300 characters per line, 80 lines kept.
        logLines.addLast(line.take(300))
        while (logLines.size > 80) logLines.removeFirst()
    }

    private fun dohLookup(host: String): String {
        // The resolvers are addressed by IP, so no system DNS is needed to reach them. They are
        // tried in order, and the first A record found wins.
        // The resolver base URLs come from the "doh" entry of the "ovpn" preferences (one per line).
        val bases = appCtx?.let { prefs(it).getString("doh", null) }?.lines()?.filter { it.isNotBlank() }
            ?: listOf("https://1.1.1.1/dns-query?type=A&name=", "https://8.8.8.8/resolve?type=A&name=")
        for (base in bases) {
            try {
                // The host is URL-encoded and appended directly, so each base must end with the
                // parameter that takes the name.
                val conn = (java.net.URL(base + java.net.URLEncoder.encode(host, "UTF-8"))
                    .openConnection() as java.net.HttpURLConnection)
                conn.connectTimeout = 4000; conn.readTimeout = 4000
                conn.setRequestProperty("accept", "application/dns-json")
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // A reply without Answer moves on to the next resolver, as does any exception.
                val arr = JSONObject(body).optJSONArray("Answer") ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    if (o.optInt("type") == 1) return o.optString("data")   // A-Eintrag
                }
            } catch (t: Throwable) { /* nächsten DoH-Anbieter versuchen */ }
        }
        // Empty means no resolver returned an A record; resolveRemotes then keeps the line
        // unchanged.
        return ""
    }

    private fun resolveRemotes(conf: String): String {
        val rx = Regex("(?m)^(\\s*remote\\s+)([A-Za-z0-9.-]+[A-Za-z][A-Za-z0-9.-]*)([ \\t].*)?$")
        return rx.replace(conf) { mr ->
            val host = mr.groupValues[2]
            val ip = dohLookup(host)
            // The system resolver is also asked for each match, but only for the log line that
            // shows whether its answer differs.
            val routerIp = try { java.net.InetAddress.getByName(host).hostAddress ?: "" } catch (t: Throwable) { "" }
            if (ip.isNotEmpty()) {
                addLog("DNS: $host → $ip (sicher nachgeschlagen)" +
                    (if (routerIp.isNotEmpty() && routerIp != ip) " · Router meldete $routerIp" else ""))
                mr.groupValues[1] + ip + mr.groupValues[3]
            } else {
                addLog("DNS: $host → ${routerIp.ifEmpty { "nicht gefunden" }} (Router)")
                mr.value   // sicheres DNS nicht erreichbar → Zugangsdatei bleibt wie sie ist
            }
        }
    }

    /**
     * Runs on the main thread. A parse or start failure sets 'fehler', so the later watchdog check
     * finds state no longer 'verbindet'.
     */
    private fun launch(c: Context, conf: String) {
        try {
            val cp = ConfigParser()
            cp.parseConfig(StringReader(conf))
            val p = cp.convertProfile()
            p.mName = "RalnetiaTV"
            // Anmeldung einsetzen, falls ein Nutzername gespeichert ist
            val u = user(c)
            if (u.isNotBlank()) {
                p.mUsername = u
                p.mPassword = prefs(c).getString("pass", "") ?: ""
            }
            // nur unser Paket läuft durch den Tunnel
            p.mAllowedAppsVpn = HashSet(listOf(c.packageName))
            // False makes the set an allow list rather than a list of excluded apps.
            p.mAllowedAppsVpnAreDisallowed = false
            ProfileManager.setTemporaryProfile(c, p)
            VPNLaunchHelper.startOpenVpn(p, c)
        } catch (t: Throwable) {
            update("fehler", "Die .ovpn-Datei lässt sich nicht lesen: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    fun disconnect(c: Context) {
        attempt++                                          // alte Timeouts unschädlich machen
        try { c.startService(Intent(c, OpenVPNService::class.java).setAction("de.blinkt.openvpn.DISCONNECT_VPN")) } catch (t: Throwable) {}
        // State becomes 'aus' at once, before the service has stopped; a later NOTCONNECTED report
        // leaves it at 'aus'.
        update("aus", "")
    }

    private fun update(st: String, err: String) {
        state = st; lastError = err; listener?.invoke(st, err)
    }

    // --- Anbindung an die VPN-Bibliothek ---
    private val callbacks = object : PIACallbacks {
        override fun getMainClass(): Class<out Activity> = MainActivity::class.java
        override fun getAlwaysOnProfile(): VpnProfile? = null
        override fun isKillSwitchEnabled(c: Context): Boolean = false
    }

    private val notifications = object : VPNNotifications() {
        // Every status gets the same fixed colour.
        override fun getColorByConnectionStatus(c: Context, level: ConnectionStatus?): Int =
            Color.rgb(217, 176, 102)
        override fun getIconByConnectionStatus(level: ConnectionStatus?): Int = R.drawable.ic_launcher
        override fun showRevokeNotification(c: Context) { /* still */ }
        override fun showKillSwitchNotification(c: Context) { /* still */ }
        override fun stopKillSwitchNotification(c: Context) { /* still */ }
        override fun addPiaNotificationExtra(b: NotificationCompat.Builder, c: Context, d: DeviceStateReceiver?) {}
    }

    private val stateListener = object : VpnStatus.StateListener {
        override fun updateState(st: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?) {
            when (level) {
                // Bumping attempt voids the pending timeout of the try that just connected.
                ConnectionStatus.LEVEL_CONNECTED -> { attempt++; update("an", "") }
                ConnectionStatus.LEVEL_NOTCONNECTED -> {
                    // Endet ein laufender Versuch ohne OpenVPN-Prozess, wird der Grund aus dem Log ermittelt.
                    if (state == "verbindet" && st == "NOPROCESS" &&
                        System.currentTimeMillis() - startedAt > 4000) {
                        // Only NOPROCESS reports that arrive more than 4 s after start and during
                        // 'verbindet' count as a failed try; earlier ones reach the else branch.
                        attempt++; update("fehler", reason())
                    } else if (state != "fehler") update("aus", "")   // der gemeldete Fehler bleibt stehen
                }
                ConnectionStatus.LEVEL_AUTH_FAILED -> update("fehler", "Benutzername oder Passwort falsch")
                // The try stays 'verbindet' with a note, so the watchdog keeps running.
                ConnectionStatus.LEVEL_NONETWORK -> update("verbindet", "Kein Netz")
                null, ConnectionStatus.UNKNOWN_LEVEL -> {}
                else -> update("verbindet", "")
            }
        }
        override fun setConnectedVPN(uuid: String?) {}
    }

    private val logListener = object : VpnStatus.LogListener {
        override fun newLog(logItem: LogItem) {
            val ctx = appCtx ?: return
            // Unreadable, null or blank items are dropped without a log entry.
            val s = try { logItem.getString(ctx) } catch (t: Throwable) { return } ?: return
            if (s.isBlank()) return
            // Angabe nach dem Nutzernamen im Log ausschwärzen
            val safe = s.replace(Regex("(username '[^']*' )\\S+"), "$1[…]")
            // eingerückte Einstellungszeilen (name = wert) auslassen
            if (s.contains(Regex("^\\s+[a-z0-9_]+(\\[\\d+\\])? = "))) return
            // ERROR items get a prefix; the reason() patterns match with or without it.
            val level = try { if (logItem.logLevel == VpnStatus.LogLevel.ERROR) "FEHLER: " else "" } catch (t: Throwable) { "" }
            synchronized(logLines) {
                logLines.addLast(level + safe.take(300))
                while (logLines.size > 80) logLines.removeFirst()
            }
        }
    }
}
