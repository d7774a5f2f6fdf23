/*
 * Runs a foreground service that holds a realtime WebSocket subscription to a per-device topic and
 * calls ChatPush.check when a broadcast arrives, when the socket opens, on a "check" intent, and
 * every 15 minutes. Intents from the app report visibility, raise the stored seen id, or write new
 * settings into ChatPush.prefs; a changed mac/key pair resets counters and forces a reconnect.
 * Connects, heartbeats, drop handling and checks are queued on one scheduler thread. Closed or
 * failed sockets reconnect with a doubling delay capped at 300 seconds.
 */
package tv.ralnetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Vordergrund-Dienst für "Neue Nachricht vom Support".
 *
 * Hält eine Realtime-WebSocket-Verbindung und prüft bei Broadcasts sowie alle 15 Minuten über
 * [ChatPush] auf neue Nachrichten. Die App meldet über `bg`/`fg`, ob sie im Vordergrund ist.
 */
class ChatPushService : Service() {

    /**
     * The single thread runs periodic checks, connect attempts, reconnect delays and heartbeats
     * one after another.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private var ws: WebSocket? = null
    private var beat: ScheduledFuture<*>? = null
    /**
     * Volatile because onStartCommand reads it on the main thread while the listener and the
     * scheduler write it.
     */
    @Volatile private var connecting = false
    /**
     * Counts drops since the last successful open; it is the backoff exponent and is reset in
     * onOpen.
     */
    private var tries = 0
    /**
     * Incrementing value sent as the "ref" string of each outgoing frame.
     */
    private var ref = 1
    /**
     * Passed to ChatPush.check; set by the "fg", "bg" and "config" actions.
     */
    @Volatile private var appVisible = false

    override fun onCreate() {
        super.onCreate()
        goForeground()
        // First run comes 15 minutes after creation; with a fixed delay, a slow check pushes back
        // the next one.
        exec.scheduleWithFixedDelay({ safeCheck() }, 15, 15, TimeUnit.MINUTES)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        val prefs = ChatPush.prefs(this)
        when (intent?.action) {
            "bg" -> appVisible = false
            "seen" -> {
                val id = intent.getLongExtra("id", 0L)
                // The seen id only rises: with 42 stored, an intent carrying 40 leaves it at 42.
                if (id > prefs.getLong("seen", 0L)) {
                    prefs.edit().putLong("seen", id).apply()
                }
                ChatPush.cancelMsg(this)
            }
            "fg" -> { appVisible = true; ChatPush.cancelMsg(this) }
            "config" -> {
                try {
                    val o = JSONObject(intent.getStringExtra("cfg") ?: "{}")
                    // The mac/key pair identifies the subscribed topic and is compared before and
                    // after the update to detect a switch.
                    val oldTopic = prefs.getString("mac","") + "|" + prefs.getString("key","")
                    val e = prefs.edit()
                    for (k in listOf("url","apikey","mac","key","tTitle","tChannel","tBg")) {
                        if (o.has(k)) e.putString(k, o.optString(k))
                    }
                    if (o.has("on")) e.putBoolean("on", o.optBoolean("on", true))
                    // optString falls back to the stored value when the config omits mac or key,
                    // so a partial config keeps the other half.
                    val newTopic = o.optString("mac", prefs.getString("mac","")) + "|" + o.optString("key", prefs.getString("key",""))
                    // Seen and notified ids belong to the old topic, so a topic change restarts
                    // both at zero.
                    if (oldTopic != newTopic) e.putLong("notified", 0).putLong("seen", 0)
                    if (o.has("seen")) {
                        val sNew = o.optLong("seen")
                        // After a topic change the old seen value is ignored: config seen=7 stores
                        // 7, even if 50 was stored before.
                        val sOld = if (oldTopic != newTopic) 0L else prefs.getLong("seen", 0L)
                        e.putLong("seen", maxOf(sNew, sOld))
                    }
                    e.apply()
                    // Cancels the socket on the old topic and schedules an immediate connect to
                    // the new one.
                    if (oldTopic != newTopic) exec.execute { reconnect(0) }
                } catch (_: Throwable) {}
                appVisible = true
                goForeground()
            }
            "check" -> exec.execute { safeCheck() }
        }
        // Without configuration the service stops and asks not to be restarted.
        if (!ChatPush.configured(this)) { stopSelf(); return START_NOT_STICKY }
        // An open or pending socket is kept; only a missing one triggers a connect.
        if (ws == null && !connecting) exec.execute { connect() }
        return START_STICKY
    }

    private fun goForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val prefs = ChatPush.prefs(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(ChatPush.CH_BG) == null) {
            // The channel is named only when first created, so a later tBg value changes the
            // notification text but not an existing channel's name.
            val ch = NotificationChannel(ChatPush.CH_BG, prefs.getString("tBg",null) ?: "Support erreichbar", NotificationManager.IMPORTANCE_MIN)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, ChatPush.CH_BG) else @Suppress("DEPRECATION") Notification.Builder(this)
        n.setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("RalnetiaTV")
            .setContentText(prefs.getString("tBg",null) ?: "Support erreichbar")
            .setOngoing(true)
            .setContentIntent(ChatPush.openChatIntent(this))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) @Suppress("DEPRECATION") n.setPriority(Notification.PRIORITY_MIN)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                // From API 34, startForeground is given the remote-messaging service type.
                startForeground(ChatPush.NOTE_BG, n.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            else startForeground(ChatPush.NOTE_BG, n.build())
        } catch (_: Throwable) {}
    }

    private fun topic(): String {
        val p = ChatPush.prefs(this)
        // Keeps only lowercase hex digits, so "AA:bb-01" becomes "aabb01".
        val mac = (p.getString("mac","") ?: "").lowercase(Locale.ROOT).replace(Regex("[^0-9a-f]"), "")
        val key = (p.getString("key","") ?: "").trim()
        return "realtime:imp-$mac-$key"
    }

    private fun connect() {
        if (ws != null || connecting) return
        if (!ChatPush.configured(this)) return
        connecting = true
        val p = ChatPush.prefs(this)
        val base = (p.getString("url","") ?: "").trimEnd('/').replaceFirst("http", "ws")
        val url = try {
            "$base/realtime/v1/websocket?apikey=${URLEncoder.encode(p.getString("apikey",""), "UTF-8")}&vsn=1.0.0"
        } catch (_: Throwable) { connecting = false; return }
        val req = try { Request.Builder().url(url).build() } catch (_: Throwable) { connecting = false; return }
        val topicName = topic()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(w: WebSocket, r: Response) {
                connecting = false; tries = 0
                send(w, JSONObject().put("topic", topicName).put("event", "phx_join")
                    .put("payload", JSONObject().put("config", JSONObject().put("broadcast", JSONObject().put("self", false)).put("private", false))))
                beat?.cancel(false)
                // The previous heartbeat is cancelled first, so a new socket never runs two
                // 25-second heartbeats.
                beat = exec.scheduleWithFixedDelay({ send(w, JSONObject().put("topic", "phoenix").put("event", "heartbeat").put("payload", JSONObject())) }, 25, 25, TimeUnit.SECONDS)
                exec.execute { safeCheck() }
            }
            override fun onMessage(w: WebSocket, text: String) {
                val m = try { JSONObject(text) } catch (_: Throwable) { return }
                // Only broadcasts on this socket's own topic count; "lic" events below do not
                // trigger a check.
                if (m.optString("topic") != topicName || m.optString("event") != "broadcast") return
                val e = (m.optJSONObject("payload")?.optString("event")) ?: ""
                if (e == "lic") return
                exec.execute { safeCheck() }
            }
            // On the executor, so a quick failure is handled only after connect() has stored ws.
            override fun onClosed(w: WebSocket, code: Int, reason: String) { try { exec.execute { dropped(w) } } catch (_: Throwable) {} }
            override fun onFailure(w: WebSocket, t: Throwable, res: Response?) { try { exec.execute { dropped(w) } } catch (_: Throwable) {} }
        })
    }

    private fun send(w: WebSocket, o: JSONObject) {
        try { w.send(o.put("ref", (ref++).toString()).toString()) } catch (_: Throwable) {}
    }

    private fun dropped(w: WebSocket) {
        // Identity check drops callbacks from sockets already replaced or cancelled by reconnect.
        if (ws !== w) return
        ws = null; connecting = false
        beat?.cancel(false)
        // Delay is 5·2^tries seconds: 5, 10, 20, 40, 80, 160, then 320 capped to 300; tries above
        // 6 stay at 300.
        reconnect(min(300L, 5L * (1L shl min(tries++, 6))))
    }

    private fun reconnect(delaySec: Long) {
        // The cancelled socket later reports through dropped, which then returns because ws is
        // already null.
        try { ws?.cancel() } catch (_: Throwable) {}
        ws = null; connecting = false
        try { exec.schedule({ connect() }, delaySec, TimeUnit.SECONDS) } catch (_: Throwable) {}
    }

    /**
     * Errors are swallowed because an exception inside a scheduleWithFixedDelay task would stop
     * all later periodic runs.
     */
    private fun safeCheck() { try { ChatPush.check(this, http, appVisible) } catch (_: Throwable) {} }

    override fun onDestroy() {
        // Normal-closure code 1000; shutdownNow then discards pending checks, heartbeats and
        // reconnects.
        try { ws?.close(1000, null) } catch (_: Throwable) {}
        try { exec.shutdownNow() } catch (_: Throwable) {}
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
