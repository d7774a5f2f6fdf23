package tv.ralnetia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var player: ExoPlayer
    private val handler = Handler(Looper.getMainLooper())

    // Safe-area-Insets als JSON, abrufbar über Bridge.safeInsets().
    @Volatile private var safeInsetsJson: String? = null

    // Video-Frame-Probe: liest per PixelCopy aktuelle Pixel der Video-Surface
    // (gleiche Mechanik wie grabVideoFrame) und liefert Statistik zurück.
    private var probeBusy = false
    private var probeAt = 0L
    private var probePrev: IntArray? = null

    /**
     * ok, mean/sd der Luma-Werte, diff = mittl. Pixeldifferenz zur
     * vorherigen Probe (-1 ohne Vorgänger) — und err (PixelCopy-Fehlercode).
     */
    private fun probeDone(json: String) {
        // Runs on every outcome, success or failure, so the busy flag is always released.
        probeBusy = false
        if (uiReady) webView.evaluateJavascript("window.__videoProbe && window.__videoProbe($json)", null)
    }

    private fun probeVideo() {
        // A probe still marked busy blocks new ones for only 4 s, so a callback that never arrives
        // cannot lock probing for good.
        if (probeBusy && System.currentTimeMillis() - probeAt < 4000) return
        // PixelCopy needs API 24.
        if (Build.VERSION.SDK_INT < 24) {
            probeDone("{\"ok\":false}"); return
        }
        val sv = try {
            findVideoSurface(root)
        } catch (_: Throwable) {
            null
        }
        if (sv == null) {
            probeDone("{\"ok\":false}"); return
        }
        val bmp = try {
            // PixelCopy scales the whole surface down into this 32×18 bitmap, so every probe
            // compares the same 576 samples.
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            probeDone("{\"ok\":false}"); return
        }
        probeBusy = true
        probeAt = System.currentTimeMillis()
        try {
            val self = this
            // The callback is delivered on the main-looper handler, so probeBusy and probePrev are
            // only touched on the main thread.
            PixelCopy.request(sv, bmp, { res ->
                if (res != PixelCopy.SUCCESS) {
                    // The bitmap is recycled before the failure is reported. err carries the
                    // PixelCopy result code.
                    bmp.recycle(); self.probeDone("{\"ok\":false,\"err\":$res}"); return@request
                }
                val json = try {
                    val px = IntArray(32 * 18)
                    bmp.getPixels(px, 0, 32, 0, 0, 32, 18)
                    var sum = 0L
                    val luma = IntArray(px.size)
                    for (i in px.indices) {
                        val c = px[i]
                        // Integer Rec. 601 luma weights scaled by 1000, giving 0..255. Pure white
                        // gives 255000/1000 = 255, and pure red (255,0,0) gives 76245/1000 = 76.
                        luma[i] = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                        sum += luma[i]
                    }
                    val mean = sum.toDouble() / luma.size
                    var ss = 0.0
                    for (i in luma.indices) {
                        val d = luma[i] - mean
                        ss += d * d
                    }
                    val sd = Math.sqrt(ss / luma.size)
                    val prev = self.probePrev
                    // The diff is only computed against an earlier probe of equal size. The first
                    // probe reports -1.
                    val diff = if (prev != null && prev.size == luma.size) {
                        var dsum = 0L
                        for (i in luma.indices) dsum += kotlin.math.abs(luma[i] - prev[i])
                        dsum.toDouble() / luma.size
                    } else -1.0
                    self.probePrev = luma
                    // Locale.US keeps the decimal point a dot, so the result stays valid JSON on
                    // German devices.
                    String.format(Locale.US, "{\"ok\":true,\"mean\":%.1f,\"sd\":%.1f,\"diff\":%.2f}", mean, sd, diff)
                } catch (_: Throwable) {
                    "{\"ok\":false}"
                }
                bmp.recycle()
                self.probeDone(json)
            }, handler)
        } catch (_: Throwable) {
            bmp.recycle(); probeDone("{\"ok\":false}")
        }
    }

    private fun placeView(v: View, x: Double, y: Double, w: Double, h: Double) {
        // Positions and sizes are fractions of the root. Before the first layout the root reports
        // 0, so display metrics are used instead. With sw = 1920 and w = 0.5 the width is 960.
        val sw = root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val sh = root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        // A zero or negative fraction still yields at least 1 px, never the special values
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2).
        val lp = FrameLayout.LayoutParams(
            (sw * w).toInt().coerceAtLeast(1),
            (sh * h).toInt().coerceAtLeast(1)
        )
        lp.leftMargin = (sw * x).toInt()
        lp.topMargin = (sh * y).toInt()
        v.layoutParams = lp
        v.visibility = View.VISIBLE
    }

    // --- Tracks ---
    private fun trackName(format: androidx.media3.common.Format, fallback: String): String {
        format.label?.takeIf { it.isNotBlank() }?.let { return it }
        val lang = format.language
        // "und" is the ISO 639 code for an undetermined language and gets no name.
        if (!lang.isNullOrBlank() && lang != "und") {
            // The language name is shown in German with its first letter capitalised.
            val n = Locale(lang).getDisplayLanguage(Locale.GERMAN)
            if (n.isNotBlank()) return n.replaceFirstChar { it.uppercase() }
        }
        return fallback
    }

    // Zusatztext zum Track: Codec, Kanäle und Spezialflags; leer, wenn nichts zutrifft.
    private fun trackDetail(f: androidx.media3.common.Format): String {
        val parts = ArrayList<String>()
        when (f.sampleMimeType) {
            MimeTypes.AUDIO_AAC -> parts.add("AAC")
            MimeTypes.AUDIO_AC3 -> parts.add("Dolby Digital")
            MimeTypes.AUDIO_E_AC3, MimeTypes.AUDIO_E_AC3_JOC -> parts.add("Dolby Digital Plus")
            MimeTypes.AUDIO_TRUEHD -> parts.add("Dolby TrueHD")
            MimeTypes.AUDIO_DTS, MimeTypes.AUDIO_DTS_HD -> parts.add("DTS")
            MimeTypes.AUDIO_MPEG -> parts.add("MP3")
            MimeTypes.AUDIO_MPEG_L2 -> parts.add("MP3")
            MimeTypes.AUDIO_OPUS -> parts.add("Opus")
        }
        // Only 1, 2, 6 and 8 channels are named. Other counts add nothing.
        when (f.channelCount) {
            1 -> parts.add("Mono")
            2 -> parts.add("Stereo")
            6 -> parts.add("5.1")
            8 -> parts.add("7.1")
        }
        if ((f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) parts.add("Nur fremdsprachige Stellen")
        if ((f.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) parts.add("Hörfilm")
        if ((f.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) parts.add("Für Hörgeschädigte")
        return parts.joinToString(" · ")
    }

    private fun groups(type: Int): List<Tracks.Group> =
        player.currentTracks.groups.filter { it.type == type && it.isSupported }

    private fun select(group: Tracks.Group) {
        // Re-enables the track type in case it was disabled, then forces track 0 of the group.
        // This replaces any earlier override for that type.
        val params = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(group.type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
        player.trackSelectionParameters = params
    }

    // --- Führt Block auf dem Main-Thread aus (für @JavascriptInterface-Aufrufe vom WebView-Thread) ---
    private fun <T> onMain(block: () -> T): T {
        // Already on the main thread, the block runs directly. Posting it and waiting would block
        // the very looper that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = java.util.concurrent.FutureTask(java.util.concurrent.Callable { block() })
        handler.post(task)
        // Throws TimeoutException if the main thread does not run the task within 3 s. An
        // exception from the block comes back wrapped in ExecutionException.
        return task.get(3, java.util.concurrent.TimeUnit.SECONDS)
    }

    // --- JS-Bridge ---
    @Volatile private var openChatPending = false
    @Volatile private var epgMap = HashMap<String, String>()
    @Volatile private var epgMeta = "{}"

    @Volatile private var epgBusy = false

    @Volatile private var epgShift = 0L
    @Volatile private var clockOff = 0L

    inner class Bridge {
        @JavascriptInterface fun chatPush(cfg: String) {
            // Zuerst persistieren, dann konfigurieren bzw. den Dienst anstoßen.
            runCatching {
                val obj = org.json.JSONObject(cfg)
                val on = obj.optBoolean("on", true)
                // The switch is stored before acting, so it persists even if configuring fails.
                getSharedPreferences("imptv_native", Context.MODE_PRIVATE)
                    .edit().putBoolean("chatPush", on).apply()
                if (on) ChatPush.configure(this@MainActivity, obj)
                else ChatPush.startService(
                    this@MainActivity,
                    Intent(this@MainActivity, ChatPushService::class.java).setAction("config").putExtra("cfg", cfg),
                    true
                )
            }
        }
        @JavascriptInterface fun chatSeen(id: Long) { runCatching { ChatPush.seen(this@MainActivity, id) } }
        /**
         * One-shot: reading the flag clears it.
         */
        @JavascriptInterface fun takeOpenChat(): Boolean = openChatPending.also { openChatPending = false }
        // Crash-Report: noch nicht gesendeten Crash lesen bzw. nach dem Senden löschen.
        @JavascriptInterface fun pendingCrash(): String {
            val sp = getSharedPreferences("imptv_native", Context.MODE_PRIVATE)
            // No pending crash gives an empty string.
            val t = sp.getString("crashSend", null) ?: return ""
            return JSONObject()
                .put("text", t)
                .put("at", sp.getLong("crashSendAt", 0L))
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("webview", webViewVersion())
                .toString()
        }
        @JavascriptInterface fun clearPendingCrash() {
            getSharedPreferences("imptv_native", Context.MODE_PRIVATE).edit().remove("crashSend").remove("crashSendAt").apply()
        }
        // Cache leeren: Thumbnails, Update-Pakete, EPG-Cache, WebView-Cache.
        // Liefert die freigegebenen Bytes.
        @JavascriptInterface
        fun clearCache(): String {
            var freed = 0L
            // Empties a directory recursively and sums the file sizes. The directory passed in is
            // kept, only its contents go.
            fun wipe(d: File?) { d?.listFiles()?.forEach { f -> if (f.isDirectory) wipe(f); freed += f.length(); f.delete() } }
            // Each area is wiped on its own, so a failure in one does not skip the rest.
            runCatching { wipe(thumbDir) }
            runCatching { wipe(File(cacheDir, "updates")) }
            runCatching { externalCacheDir?.let { wipe(File(it, "updates")) } }
            // The in-memory EPG is reset along with the file, so epgInfo reports 0 loaded.
            runCatching { val ef = epgFile; if (ef.exists()) { freed += ef.length(); ef.delete() }; epgMap = HashMap(); epgMeta = "{}" }
            // WebView-Cache auf dem Main-Thread leeren, nur solange die UI bereit ist.
            handler.post { runCatching { if (uiReady) webView.clearCache(true) } }
            return freed.toString()
        }
        // --- OpenVPN ---
        @JavascriptInterface fun ovpnAvailable(): Boolean = RalnetiaOVpn.available()

        // Safe-area-Insets als JSON.
        @JavascriptInterface fun safeInsets(): String? = safeInsetsJson
        @JavascriptInterface fun ovpnLog(): String = runCatching { RalnetiaOVpn.log() }.getOrDefault("")
        @JavascriptInterface fun ovpnInfo(): String = runCatching {
            JSONObject()
                .put("state", RalnetiaOVpn.state)
                .put("error", RalnetiaOVpn.lastError)
                .put("has", RalnetiaOVpn.config(this@MainActivity).isNotBlank())
                .put("user", RalnetiaOVpn.user(this@MainActivity))
                .put("server", Regex("(?im)^\\s*remote\\s+(\\S+)").find(RalnetiaOVpn.config(this@MainActivity))?.groupValues?.get(1) ?: "")
                .put("auto", RalnetiaOVpn.autoStart(this@MainActivity))
                .toString()
        }.getOrDefault("{}")
        /**
         * Runs later on the main thread. The call returns before the profile is stored, and errors
         * are dropped.
         */
        @JavascriptInterface fun ovpnSetProfile(conf: String, user: String, pass: String) { handler.post { runCatching { RalnetiaOVpn.setProfile(this@MainActivity, conf, user, pass) } } }
        @JavascriptInterface fun ovpnConnect(on: Boolean) { handler.post { runCatching { if (on) RalnetiaOVpn.connect(this@MainActivity) else RalnetiaOVpn.disconnect(this@MainActivity) } } }
        @JavascriptInterface fun ovpnSetAutoStart(on: Boolean) { runCatching { RalnetiaOVpn.setAutoStart(this@MainActivity, on) } }

        // --- Geräteinfo ---
        @JavascriptInterface fun deviceName(): String =
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}" +
            (if (ffmpegAvailable()) " · FFmpeg-Ton" else " · ohne FFmpeg") +
            (if (RalnetiaOVpn.available()) " · OpenVPN" else "")

        @JavascriptInterface
        fun epgInfo(): String = runCatching { org.json.JSONObject(epgMeta).put("busy", epgBusy).put("loaded", epgMap.size).toString() }.getOrDefault("{}")

        /**
         * The offset is clamped to ±34,560,000,000 ms, which is 400 days. Non-numeric input resets
         * it to 0.
         */
        @JavascriptInterface
        fun setClockOffset(ms: String) { clockOff = ms.toLongOrNull()?.coerceIn(-34_560_000_000L, 34_560_000_000L) ?: 0L }

        // Globale EPG-Zeit-Feinkorrektur (± bis 3 Std.).
        @JavascriptInterface
        fun setEpgShift(ms: String) { epgShift = (ms.toLongOrNull() ?: 0L).coerceIn(-3L * 3600_000L, 3L * 3600_000L) }

    }

}
