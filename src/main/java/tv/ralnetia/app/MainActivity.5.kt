package tv.ralnetia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

class MainActivity : Activity() {

    @Volatile private var epgBusy = false
    // Erster Zahlenwert unter einem der Schlüssel, sonst -1.
    private fun onActivityResultNum(extras: Bundle?, vararg keys: String): Long {
        for (key in keys) {
            // A failing get counts as missing; non-numeric values are skipped.
            val v = try { extras?.get(key) } catch (ignored: Exception) { null }
            if (v is Number) return v.toLong()
        }
        return -1L
    }

    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())

    // Geladenes EPG: Sender-ID -> JSON-Array der Sendungen, dazu die Meta-Zeile.
    @Volatile private var epgMap: HashMap<String, String>? = null
    @Volatile private var epgMeta: String? = null

    private class Prog(val start: Long, val stop: Long, val title: String, val desc: String)

    @Deprecated("Einfachster Weg, die Position vom externen Player zurückzubekommen")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7312) {
            // Ergebnis der VPN-Freigabe weiterreichen
            try { RalnetiaOVpn.onPermission(this, resultCode == RESULT_OK) } catch (ignored: Throwable) {}
            return
        }
        /**
         * 7312 is the VPN permission result, 4711 the return from the external player.
         */
        if (requestCode != 4711 || !uiReady) return

        val extras = data?.extras
        val position = onActivityResultNum(extras, "extra_position", "position")
        val duration = onActivityResultNum(extras, "extra_duration", "duration")
        /**
         * True only when the player reports the end of playback.
         */
        val completed = data?.getStringExtra("end_by") == "playback_completion"
        webView.evaluateJavascript(
            "window.__androidExternal && window.__androidExternal($position, $duration, $completed)", null
        )
    }

    private val epgFile get() = File(filesDir, "epg.txt")

    private fun epgLoadSaved() {
        Thread {
            try {
                val f = epgFile
                // Without a saved file epgMap stays null.
                if (!f.exists()) return@Thread
                val map = HashMap<String, String>()
                var meta = "{}"
                var first = true
                f.bufferedReader().useLines { lines ->
                    for (ln in lines) {
                        // The first line is the meta JSON; a line without a tab, or starting with
                        // one, is skipped.
                        if (first) { meta = ln; first = false }
                        else {
                            val e = ln.indexOf('\t')
                            if (e > 0) map[ln.substring(0, e)] = ln.substring(e + 1)
                        }
                    }
                }
                epgMap = map; epgMeta = meta
            } catch (ignored: Throwable) {}
        }.start()
    }

    private fun emitEpg(state: String, metaJson: String) {
        handler.post {
            // Dropped while the UI is not ready.
            if (uiReady) webView.evaluateJavascript(
                "window.__androidEpg && window.__androidEpg(${JSONObject.quote(state)}, $metaJson)", null
            )
        }
    }

    // XMLTV-Zeit "JJJJMMTTHHMMSS" mit optionalem "±HHMM" -> Unix-Millisekunden UTC
    private fun xmltvTime(v: String?): Long {
        // Missing or too short yields 0, which the programme filter rejects through s > 0.
        if (v == null || v.length < 14) return 0L
        return try {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // Resets every field, milliseconds included, so the result is whole seconds.
            cal.clear()
            cal.set(
                v.substring(0, 4).toInt(), v.substring(4, 6).toInt() - 1,
                v.substring(6, 8).toInt(), v.substring(8, 10).toInt(),
                v.substring(10, 12).toInt(), v.substring(12, 14).toInt()
            )
            val base = cal.timeInMillis
            // Searches only past the 14 digits. "+0100" is 60 minutes, so 3,600,000 ms are
            // subtracted; "-0230" adds 9,000,000 ms. Without an offset the time counts as UTC.
            val tz = Regex("([+-])(\\d{2}):?(\\d{2})").find(v.substring(14))
            if (tz != null) {
                val sign = if (tz.groupValues[1] == "-") -1 else 1
                val mins = tz.groupValues[2].toInt() * 60 + tz.groupValues[3].toInt()
                // Local wall time minus its offset gives UTC.
                base - sign * mins * 60_000L
            } else base
        } catch (ignored: Throwable) { 0L }
    }

    // Lädt das XMLTV-Programm, behält die Sendungen der gewünschten Sender im Zeitfenster
    // und legt sie über eine temporäre Datei als epg.txt ab.
    private fun epgDownload(url: String, account: String, wantedChannels: Set<String>) {
        // A second call while a download runs does nothing; the finally block clears the flag.
        if (epgBusy) return
        epgBusy = true
        Thread {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                val now = System.currentTimeMillis()
                val keepFrom = now - 3 * 3_600_000L   // 3 h Historie
                val keepTo = now + 36 * 3_600_000L     // ~36 h Zukunft
                var conn = URL(url).openConnection() as HttpURLConnection
                var hops = 0
                while (true) {
                    conn.instanceFollowRedirects = false
                    conn.connectTimeout = 20_000
                    conn.readTimeout = 90_000
                    conn.setRequestProperty("User-Agent", "RalnetiaTV/1.0 (Android)")
                    val rc = conn.responseCode
                    // Redirects are followed by hand, relative Location values included, up to 5
                    // hops. A sixth 3xx falls through to the HTTP error.
                    if (rc in 300..399 && hops < 5) {
                        val loc = conn.getHeaderField("Location") ?: throw Exception("Weiterleitung ohne Ziel")
                        val next = URL(conn.url, loc)
                        conn.disconnect()
                        conn = next.openConnection() as HttpURLConnection
                        hops++
                    } else if (rc != 200) {
                        throw Exception("HTTP $rc")
                    } else break
                }

                val buckets = HashMap<String, MutableList<Prog>>()
                var total = 0
                // Zählt die gelesenen Bytes und meldet den Fortschritt an die WebView
                val counter = object : FilterInputStream(conn.inputStream) {
                    private var bytes = 0L
                    private var lastMb = 0L

                    override fun read(): Int {
                        val b = super.read()
                        if (b >= 0) count(1)
                        return b
                    }

                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val n = super.read(b, off, len)
                        if (n > 0) count(n)
                        return n
                    }

                    private fun count(n: Int) {
                        bytes += n
                        // Whole MiB read: 3,200,000 bytes give 3, so one progress event per MiB
                        // crossed.
                        val mb = bytes shr 20
                        if (mb != lastMb) {
                            lastMb = mb
                            emitEpg("progress", JSONObject().put("bytes", bytes).toString())
                        }
                    }
                }
                counter.use { coin ->
                    val xp = android.util.Xml.newPullParser()
                    xp.setInput(coin, null)
                    var ch: String? = null; var s = 0L; var e = 0L
                    var title = ""; var desc = ""; var keep = false
                    var ev = xp.eventType
                    while (ev != XmlPullParser.END_DOCUMENT) {
                        when (ev) {
                            XmlPullParser.START_TAG -> when (xp.name) {
                                "programme" -> {
                                    ch = xp.getAttributeValue(null, "channel")
                                    s = xmltvTime(xp.getAttributeValue(null, "start"))
                                    e = xmltvTime(xp.getAttributeValue(null, "stop"))
                                    // Keeps a programme that overlaps the window from now-3h to
                                    // now+36h. An empty wanted set keeps every channel.
                                    keep = ch != null && (wantedChannels.isEmpty() || wantedChannels.contains(ch))
                                            && e > keepFrom && s < keepTo && s > 0
                                    title = ""; desc = ""
                                }
                                "title" -> if (keep && title.isEmpty()) title = xp.nextText().trim()
                                "desc" -> if (keep && desc.isEmpty()) desc = xp.nextText().trim().take(400)
                            }
                            XmlPullParser.END_TAG -> if (xp.name == "programme") {
                                if (keep && title.isNotEmpty() && ch != null) {
                                    buckets.getOrPut(ch!!) { ArrayList() }.add(Prog(s, e, title, desc))
                                    total++
                                }
                                keep = false
                            }
                        }
                        ev = xp.next()
                    }
                }
                conn.disconnect()
                // With nothing kept, epg.txt and the loaded map stay as they were.
                if (total == 0) throw Exception("Anbieter liefert kein Programm")

                val map = HashMap<String, String>()
                for ((id, lst) in buckets) {
                    // The page gets each channel's programmes in start order.
                    if (lst.size > 1) lst.sortBy { it.start }
                    val arr = JSONArray()
                    // Each programme becomes [start, stop, title, desc].
                    for (p in lst) arr.put(JSONArray().put(p.start).put(p.stop).put(p.title).put(p.desc))
                    map[id] = arr.toString()
                }
                val meta = JSONObject().put("at", now).put("account", account)
                    .put("channels", map.size).put("count", total).toString()

                // Speichern
                val tmp = File(filesDir, "epg.tmp")
                tmp.bufferedWriter().use { w ->
                    w.write(meta); w.write("\n")
                    for ((id, json) in map) {
                        // Such ids would break the one-line "id TAB json" format. They are left
                        // out of the file but stay in the map kept in memory.
                        if (id.contains('\t') || id.contains('\n')) continue
                        w.write(id); w.write("\t"); w.write(json); w.write("\n")
                    }
                }
                // If the rename fails, the old file is deleted and the rename tried once more; a
                // second failure is not reported.
                if (!tmp.renameTo(epgFile)) { epgFile.delete(); tmp.renameTo(epgFile) }
                // Both fields are replaced as a whole, so readers see either the old EPG or the
                // new one.
                epgMap = map; epgMeta = meta
                emitEpg("done", meta)
            } catch (e: Throwable) {
                emitEpg("error", JSONObject().put("message", e.message ?: e.javaClass.simpleName).toString())
            } finally { epgBusy = false }
        }.start()
    }

    private fun emitUpdate(state: String, pct: Int, msg: String = "") {
        handler.post {
            webView.evaluateJavascript(
                "window.__androidUpdate && window.__androidUpdate(${JSONObject.quote(state)}, $pct, ${JSONObject.quote(msg)})",
                null
            )
        }
    }

    /**
     * From SDK 24 the private cache is shared through FileProvider; below that the external cache
     * is used, or the private one if it is unavailable.
     */
    private fun updateDir(): File =
        File(if (Build.VERSION.SDK_INT >= 24) cacheDir else (getExternalCacheDir() ?: cacheDir), "updates")
                .apply { mkdirs() }

    private fun installApk(apk: File) {
        try {
            val uri = if (Build.VERSION.SDK_INT >= 24) {
                // The authority is the package name plus ".updates".
                FileProvider.getUriForFile(this, "$packageName.updates", apk)
            } else {
                // A file URI makes the installer read the file itself, so it must be readable by
                // everyone.
                apk.setReadable(true, false)
                Uri.fromFile(apk)
            }
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            emitUpdate("installing", 100)
        } catch (e: Exception) {
            emitUpdate("error", 0, e.message ?: "Installation ließ sich nicht starten")
        }
    }
}
