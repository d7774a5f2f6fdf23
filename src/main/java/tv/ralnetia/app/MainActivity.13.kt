package tv.ralnetia.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.media3.exoplayer.ExoPlayer

class MainActivity : Activity() {

    private lateinit var player: ExoPlayer
    private var probePrev: IntArray? = null
    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())

    // === JavaScript-Brücke für das WebView ===
    inner class Bridge {
        @JavascriptInterface
        fun mvAvailable(): Boolean = true

        @JavascriptInterface
        fun thumbHost(): String = "thumbs.ralnetia.local"

        @JavascriptInterface
        fun listHost(): String = "lists.ralnetia.local"

        @JavascriptInterface
        fun appVersion(): Int = try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (e: Exception) { 0 }

        // SHA-256 of the signing certificate as hex, "" if unavailable
        @JavascriptInterface
        fun signature(): String = try {
            val sig = if (Build.VERSION.SDK_INT >= 28) {
                val info = packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                val arr = if (info == null) null else if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
                arr?.lastOrNull()
            } else {
                @Suppress("DEPRECATION") val arr = packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES).signatures
                arr?.firstOrNull()
            }
            if (sig == null) "" else java.security.MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) { "" }

        // Hands the stream to an external player app, starting at positionSec
        @JavascriptInterface
        fun openExternal(url: String, pkg: String, title: String, positionSec: Double) {
            handler.post {
                val startMs = (positionSec * 1000).toLong().coerceAtLeast(0L)
                val i = Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), "video/*")
                i.putExtra("title", title)
                i.putExtra("return_result", true)  // nativer Ergebnis-Rückkanal
                if (pkg.startsWith("org.videolan")) {
                    i.putExtra("position", startMs)
                    i.putExtra("from_start", startMs == 0L)
                } else {
                    i.putExtra("position", startMs.toInt())
                }
                // != "" = ausdrücklich gewählt, direkt dieser Player; "" = Chooser
                if (pkg.isNotEmpty()) i.setPackage(pkg)
                try {
                    // stop our own playback before handing over
                    player.stop()
                    startActivityForResult(if (pkg.isNotEmpty()) i
                    else Intent.createChooser(i, "Player wählen"), 4711)
                } catch (e: Exception) {
                    // kein passender Player
                    webView.evaluateJavascript("window.__androidExternal && window.__androidExternal(-1, -1, false, true)", null)
                }
            }
        }

        @JavascriptInterface
        fun videoFrame(maxW: Int, quality: Int) {
            handler.post { grabVideoFrame(maxW, quality) }
        }

        @JavascriptInterface
        fun videoProbe(reset: Boolean) {
            handler.post { if (reset) probePrev = null; probeVideo() }
        }

        @JavascriptInterface
        fun canInstall(): Boolean = Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()

        @JavascriptInterface
        fun openInstallSettings() {
            handler.post {
                try {
                    if (Build.VERSION.SDK_INT >= 26) startActivity(
                        android.content.Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:" + packageName)
                        ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) { emitUpdate("nosettings", 0) }
            }
        }

        @JavascriptInterface
        fun downloadUpdate(url: String) = downloadApk(url)

        /** Looks up the tag of the newest GitHub release of the given repo, following redirects by hand */
        @JavascriptInterface
        fun checkLatest(repo: String) {
            val clean = repo.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '/' || it == '.' }
            Thread {
                var tag = ""
                var err = ""
                for (attempt in 0 until 3) {
                    if (attempt > 0) try { Thread.sleep(if (attempt == 1) 2000L else 5000L) } catch (_: InterruptedException) {}
                    try {
                        err = ""
                        var url = "https://github.com/$clean/releases/latest"
                        for (hop in 0 until 4) {
                            val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
                            c.instanceFollowRedirects = false
                            c.connectTimeout = 12000
                            c.readTimeout = 12000
                            c.setRequestProperty("User-Agent", "RalnetiaTV-Update")
                            val code = c.responseCode
                            val loc = c.getHeaderField("Location") ?: ""
                            c.disconnect()
                            val t = Regex("""/releases/tag/([^/?#]+)""").find(loc)?.groupValues?.get(1)
                            if (t != null) { tag = t; err = ""; break }
                            if (code in 300..399 && loc.isNotEmpty()) url = java.net.URL(java.net.URL(url), loc).toString()
                            else { err = "HTTP $code"; break }
                        }
                    } catch (e: Throwable) { tag = ""; err = "${e.javaClass.simpleName}" + (e.message?.let { ": $it" } ?: "") }
                    if (tag.isNotEmpty()) break
                    if (err.isEmpty()) err = "keine Version gefunden"
                }
                val note = org.json.JSONObject().put("tag", tag).put("error", err).toString()
                handler.post { if (uiReady) webView.evaluateJavascript("window.__androidLatest && window.__androidLatest($note)", null) }
            }.start()
        }

        // Opens a link in an external app
        @JavascriptInterface
        fun openUrl(url: String) {
            handler.post {
                try { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
            }
        }

        // === YouTube-Videos extern öffnen ===
        @JavascriptInterface
        fun openYoutube(id: String): Boolean {
            val vid = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            if (vid.isEmpty()) return false
            // zuerst der vnd.youtube-Deep-Link, sonst die Watch-Seite
            val tries = listOf<Intent>(
                Intent(Intent.ACTION_VIEW, android.net.Uri.parse("vnd.youtube:$vid")),
                Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v=$vid"))
            )
            for (it in tries) {
                try { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); return true } catch (_: Exception) {}
            }
            return false
        }

        // === Aufnahmen (Recorder) ===
        @JavascriptInterface
        fun recSchedule(json: String): String = try {
            Recorder.schedule(this@MainActivity, json)
        } catch (e: Exception) { "!" + (e.message ?: "Fehler") }

        @JavascriptInterface
        fun recList(): String = Recorder.all(this@MainActivity).toString()

        @JavascriptInterface
        fun recCancel(id: String) {
            Recorder.cancel(this@MainActivity, id)
        }

        @JavascriptInterface
        fun recDelete(id: String) {
            Recorder.delete(this@MainActivity, id)
        }

        @JavascriptInterface
        fun recStorage(): String = Recorder.storageJson(this@MainActivity)

        @JavascriptInterface
        fun recFileUrl(id: String): String {
            val r = Recorder.find(this@MainActivity, id) ?: return ""
            val path = r.optString("file")
            return if (path.isBlank()) "" else android.net.Uri.fromFile(java.io.File(path)).toString()
        }

        @JavascriptInterface
        fun exit() {
            handler.post { finish() }
        }
    }

    private class FbQuery(val key: String, val words: List<String>, val t: Long) {
        val hits = ArrayList<LongArray>()
        val titles = ArrayList<String>()
        val ids = ArrayList<String>()
    }

    // A helper class capturing any uncaught exception and storing it as a readable crash report
    private class CrashCatcher(val ctx: android.content.Context, val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val text = "Absturz (" + t.name + "):\n" + sw.toString().lines().filter { it.isNotBlank() }.take(14).joinToString("\n")
                // commit() writes synchronously, before the process dies
                ctx.getSharedPreferences("imptv_native", 0).edit()
                    .putString("crashReport", text).putLong("crashReportAt", System.currentTimeMillis())
                    .putString("crashSend", text).putLong("crashSendAt", System.currentTimeMillis())
                    .commit()
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
        }
    }

    internal class Prog(val start: Long, val stop: Long, val title: String, val desc: String)

    companion object
}
