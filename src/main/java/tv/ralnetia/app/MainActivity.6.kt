package tv.ralnetia.app

import android.app.Activity
import android.app.AlertDialog
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : Activity() {

    private lateinit var player: ExoPlayer
    private lateinit var webView: WebView
    private var multi: MultiView? = null
    @Volatile private var useVlc = false
    private lateinit var vlc: VlcEngine
    private var mediaSession: MediaSession? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    @Volatile private var ptsProbe = false
    @Volatile private var tsAdjuster: TimestampAdjuster? = null

    @Volatile private var cachedPlaying = false
    @Volatile private var cachedPosition = 0.0
    @Volatile private var cachedDuration = 0.0
    @Volatile private var cachedLiveSeekable = false
    @Volatile private var cachedPtsMs = 0.0
    @Volatile private var cachedPtsAt = 0L
    @Volatile private var cachedPtsRunning = false
    @Volatile private var cachedBufMs = 0.0

    private val handler = Handler(Looper.getMainLooper())

    private val hdmiReceiver = HdmiReceiver()

    private fun downloadApk(url: String) {
        Thread {
            try {
                val out = File(updateDir(), "RalnetiaTV.apk")
                if (out.exists()) out.delete()
                // Weiterleitungen von Hand folgen (höchstens 8)
                (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 15000
                    readTimeout = 30000
                    setRequestProperty("User-Agent", "RalnetiaTV-Update")
                }.let { c0 ->
                    var c = c0
                    var code = c.responseCode
                    for (i in 0 until 8) {
                        if (code !in 300..399) break
                        val loc = c.getHeaderField("Location") ?: throw Exception("Weiterleitung ohne Ziel")
                        val next = URL(c.url, loc)
                        c.disconnect()
                        c = (next.openConnection() as HttpURLConnection).apply {
                            instanceFollowRedirects = false
                            connectTimeout = 15000
                            readTimeout = 30000
                            setRequestProperty("User-Agent", "RalnetiaTV-Update")
                        }
                        code = c.responseCode
                    }
                    if (code != 200) throw Exception("Server antwortet mit HTTP $code")
                    val total = c.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    var done = 0L
                    var lastPct = -1
                    c.inputStream.use { input ->
                        out.outputStream().use { os ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val r = input.read(buf)
                                if (r < 0) break
                                os.write(buf, 0, r)
                                done += r
                                if (total > 0) {
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) { lastPct = pct; emitUpdate("progress", pct) }
                                }
                            }
                        }
                    }
                    c.disconnect()
                    if (done < 100_000L) throw Exception("Die Datei ist unvollständig")
                }
                handler.post { installApk(out) }
            } catch (e: Exception) {
                emitUpdate("error", 0, e.message ?: "Download fehlgeschlagen")
            }
        }.start()
    }

    private fun installCrashReporter() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is CrashCatcher) return
        Thread.setDefaultUncaughtExceptionHandler(CrashCatcher(applicationContext, previous))
    }

    /** Speichert den Absturzbericht unter zwei Schlüsseln: zum Anzeigen und zum Senden. */
    private fun saveCrashReport(shown: String) {
        getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
            .putString("crashReport", shown).putLong("crashReportAt", System.currentTimeMillis())
            .putString("crashSend", shown).putLong("crashSendAt", System.currentTimeMillis())
            .commit()
    }

    private fun takeCrashReport(): String? {
        val p = getSharedPreferences("imptv_native", MODE_PRIVATE)
        val r = p.getString("crashReport", null) ?: return null
        val at = p.getLong("crashReportAt", 0L)
        // Bericht nur einmal liefern; älter als 30 Minuten wird verworfen
        p.edit().remove("crashReport").remove("crashReportAt").apply()
        return if (System.currentTimeMillis() - at < 30 * 60_000) r else null
    }

    /** Paketname und Version der System-WebView, sonst "?". */
    private fun webViewVersion(): String {
        var s = "?"
        runCatching {
            if (Build.VERSION.SDK_INT >= 26) {
                val pkg = WebView.getCurrentWebViewPackage()
                if (pkg != null) s = "${pkg.packageName} ${pkg.versionName}"
            }
        }
        return s
    }

    private fun showCrashReport(shown: String, then: () -> Unit) {
        runCatching {
            AlertDialog.Builder(this).setTitle("RalnetiaTV – Fehlerbericht")
                .setMessage("$shown\n\nAndroid ${Build.VERSION.RELEASE} · ${Build.MODEL}\n" +
                    "Bitte abfotografieren und schicken.")
                .setCancelable(false)
                .setPositiveButton("Weiter") { _, _ -> then() }
                .show()
        }.onFailure { then() }    // ohne Dialog trotzdem weitermachen
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        runCatching { mediaSession?.release() }
        runCatching { unregisterReceiver(hdmiReceiver) }
        runCatching {
            netCb?.let {
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            }
        }
        runCatching { if (::player.isInitialized) player.release() }
        runCatching { if (::vlc.isInitialized) vlc.release() }
        runCatching { multi?.closeAll() }
        runCatching { webView.destroy() }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /**
     * Voll-immersiver Modus: Statusleiste und Navigationsleiste werden ausgeblendet.
     */
    private fun hideSystemBars() {
        runCatching {
            val decor = window.decorView
            if (Build.VERSION.SDK_INT >= 30) {
                window.setDecorFitsSystemWindows(false)
                val c = decor.windowInsetsController
                if (c != null) {
                    c.hide(WindowInsets.Type.systemBars())
                    c.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    @Suppress("DEPRECATION")
                    decor.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            } else {
                @Suppress("DEPRECATION")
                decor.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }.onFailure {
            runCatching {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }

    private fun updateCache() {
        if (useVlc && ::vlc.isInitialized) {

            cachedPlaying = vlc.isPlaying(); cachedPosition = vlc.position()
            cachedDuration = vlc.duration(); cachedLiveSeekable = false
            trackBehind(vlc.playingNow(), (cachedPosition * 1000).toLong())
            return
        }
        val p = player
        cachedPlaying = p.playWhenReady && p.playbackState != Player.STATE_ENDED &&
                p.playbackState != Player.STATE_IDLE
        cachedPosition = p.currentPosition / 1000.0
        val d = p.duration
        cachedDuration = if (d == C.TIME_UNSET || d <= 0L) 0.0 else if (!p.isCurrentMediaItemLive) d / 1000.0 else 0.0
        cachedLiveSeekable = p.isCurrentMediaItemLive && p.isCurrentMediaItemSeekable
        if (ptsProbe) {

            cachedPtsMs = runCatching {
                val o = tsAdjuster?.timestampOffsetUs ?: C.TIME_UNSET
                if (o != C.TIME_UNSET && p.playbackState != Player.STATE_IDLE)
                    (p.currentPosition * 1000L - o) / 1000.0
                else -1.0
            }.getOrDefault(-1.0)
            cachedPtsAt = SystemClock.elapsedRealtime()
            cachedPtsRunning = runCatching { p.isPlaying }.getOrDefault(false)
            cachedBufMs = runCatching { (p.bufferedPosition - p.currentPosition).toDouble() }.getOrDefault(-1.0)
        }

        // Verzögerung (Live-Puffer): Laufzeit-Anteil merken, damit sie beim Pausieren wächst

        val running = p.isPlaying || p.playbackState == Player.STATE_BUFFERING
        trackBehind(running, p.currentPosition)
    }

    private var behindWall = 0L
    private var behindPos = 0L
    @Volatile private var cachedBehind = 0L

    private fun trackBehind(running: Boolean, posMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // Position springt zurück → Verzögerung zurücksetzen
        if (behindWall != 0L && posMs < behindPos - 1000) behindWall = 0L
        if (behindWall == 0L) {
            cachedBehind = 0L
            if (running && posMs > 0L) { behindWall = now; behindPos = posMs }
        } else {
            cachedBehind = (now - behindWall - (posMs - behindPos)).coerceAtLeast(0L)
        }
    }

    private fun isProviderApi(request: WebResourceRequest): Boolean {
        if (request.method != "GET") return false
        val url = request.url
        if (url.scheme != "http" && url.scheme != "https") return false
        val path = (url.path ?: "").lowercase()
        return path.endsWith("/player_api.php") || path.endsWith("/get.php") ||
               path.endsWith("/xmltv.php") || path.endsWith("/panel_api.php")
    }

}
