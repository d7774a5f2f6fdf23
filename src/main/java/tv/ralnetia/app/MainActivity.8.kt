package tv.ralnetia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.ui.PlayerView
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : Activity() {

    private var audioOffRetry = false
    private var frameBusy = false
    private lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer
    private lateinit var root: FrameLayout
    private val handler = Handler(Looper.getMainLooper())

    // ---- Thumbnails: Proxy mit Festplatten-Cache ----
    private fun thumbResponse(uri: Uri): WebResourceResponse {
        val u = uri.getQueryParameter("u")
        val w = uri.getQueryParameter("w")?.toIntOrNull() ?: 260
        val w1 = w.coerceIn(80, 1280)
        val png = uri.getQueryParameter("f") == "png"
        if (u.isNullOrBlank()) return notFound()
        // The width and extension are part of the key, so other sizes and formats of the same URL
        // are cached separately.
        val key = (Integer.toHexString(u.hashCode()) + "_" + Integer.toHexString(u.length) + "_" + w1) + if (png) ".png" else ".jpg"
        val cached = File(thumbDir, key)
        try {
            // An empty file counts as missing and is rebuilt.
            if (!cached.exists() || cached.length() == 0L) {
                // Grob per inSampleSize dekodieren und danach auf die Ziel-Breite skalieren.
                val bytes = downloadBytes(u) ?: return notFound()
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                if (opt.outWidth <= 0) return notFound()
                var sample = 1
                // Picks the largest power-of-two sample that keeps the decoded width at or above
                // w1. For example, with outWidth 2000 and w1 260, 2000/8 = 250 is below 260, so
                // the loop stops at sample 4 and decodes about 500 px.
                while (opt.outWidth / (sample * 2) >= w1) sample *= 2
                val opt2 = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // PNG keeps alpha with ARGB_8888. JPEG has no alpha, so RGB_565 halves the
                    // memory.
                    inPreferredConfig = if (png) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                }
                val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt2) ?: return notFound()
                // Rescales only when the decoded width exceeds w1 by more than a quarter. With w1
                // 260 the threshold is 325, so a 500 px bitmap becomes 260 px and a 320 px one is
                // kept as is.
                val out = if (raw.width > w1 * 5 / 4) {
                    // Keeps the aspect ratio, using Long math so the product cannot overflow Int.
                    // For example, 500x300 at w1 260 gives a height of 156.
                    val h = (raw.height.toLong() * w1 / raw.width).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(raw, w1, h, true)
                } else raw
                // Encodes into a per-thread temp file and then renames it, so the cache file is
                // never read half-written. If the rename fails, the temp file is deleted and the
                // existence check below decides.
                val tmp = File(thumbDir, key + ".tmp" + Thread.currentThread().id)
                tmp.outputStream().use {
                    if (png) out.compress(Bitmap.CompressFormat.PNG, 100, it)
                    else out.compress(Bitmap.CompressFormat.JPEG, 82, it)
                }
                // out and raw can be the same object, so this recycles each bitmap only once.
                if (out !== raw) out.recycle()
                raw.recycle()
                if (!tmp.renameTo(cached)) tmp.delete()
            }
            if (!cached.exists()) return notFound()
            val headers = mapOf(
                "Cache-Control" to "max-age=2592000",
                "Access-Control-Allow-Origin" to "*"
            )
            return WebResourceResponse(
                if (png) "image/png" else "image/jpeg", null, 200, "OK",
                headers, cached.inputStream()
            )
        } catch (e: Throwable) { return notFound() }
    }

    private fun notFound(): WebResourceResponse {
        return WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(ByteArray(0)))
    }

    // Redirects werden manuell verfolgt (hoechstens 5 Versuche).
    private fun downloadBytes(start: String): ByteArray? {
        var loc = start
        repeat(5) {
            val conn = URL(loc).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 12000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "RalnetiaTV/1.0 (Android)")
            try {
                val code = conn.responseCode
                if (code in 300..399) {
                    val next = conn.getHeaderField("Location") ?: return null
                    // A relative Location is resolved against the current URL. If all 5 responses
                    // are redirects, the result is null.
                    loc = URL(URL(loc), next).toString()
                    conn.disconnect()
                    return@repeat
                }
                if (code !in 200..299) return null
                // contentLength is -1 when unknown, so only a declared length over the cap is
                // rejected.
                if (conn.contentLength > 15_000_000) return null
                return conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }
        }
        return null
    }

    // Begrenzt den Thumbnail-Cache auf 120 MB; ueber dem Limit wird auf drei Viertel gekuerzt.
    private fun trimThumbs() {
        Thread {
            try {
                val files = thumbDir.listFiles() ?: return@Thread
                var total = files.sumOf { it.length() }
                val limit = 120L * 1024 * 1024
                if (total <= limit) return@Thread
                // Deletes the oldest files first until the total is at most 90 MB, three quarters
                // of the limit.
                for (f in files.sortedBy { it.lastModified() }) {
                    if (total <= limit * 3 / 4) break
                    total -= f.length()
                    f.delete()
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Strings are quoted as JSON literals. The event is inserted unescaped and must not contain a
     * single quote or backslash.
     */
    private fun emit(event: String, data: Any?) {
        val json = when (data) {
            null -> "null"
            is Boolean, is Number -> data.toString()
            else -> JSONObject.quote(data.toString())
        }
        // Posts to the main looper, so emit can be called from any thread.
        handler.post {
            webView.evaluateJavascript(
                "window.__androidPlayerEvent && window.__androidPlayerEvent('$event', $json)", null)
        }
    }

    private fun handleCodecError(error: PlaybackException): Boolean {
        val code = error.errorCode
        val renderErr = error as? ExoPlaybackException
        val isRender = renderErr != null && renderErr.type == ExoPlaybackException.TYPE_RENDERER
        val mime = if (isRender) renderErr!!.rendererFormat?.sampleMimeType ?: "" else ""
        val isAudio = mime.startsWith("audio/") ||
            code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
            code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        if (!isAudio || audioOffRetry) return false
        // Set before the retry, so a second audio failure returns false and goes through normal
        // error handling.
        audioOffRetry = true
        val params = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        player.trackSelectionParameters = params
        player.prepare()
        player.playWhenReady = true
        emit("notice", "Der Ton (" + codecName(mime) + ") läuft auf diesem Gerät nicht – das Bild läuft ohne Ton.")
        return true
    }

    // Kurzinfo fuer die Fehleranzeige: erkannter Codec + ggf. Aufloesung/FPS + (GEKUERZTE)
    // Ursache.
    private fun formatInfo(error: PlaybackException): String {
        val renderErr = error as? ExoPlaybackException
        val fmtF = if (renderErr != null && renderErr.type == ExoPlaybackException.TYPE_RENDERER)
            renderErr.rendererFormat else null
        val parts = mutableListOf<String>()
        if (fmtF != null) {
            parts.add(codecName(fmtF.sampleMimeType ?: ""))
            if (fmtF.width > 0) parts.add(fmtF.width.toString() + "x" + fmtF.height.toString())
            if (fmtF.frameRate > 0f) parts.add(fmtF.frameRate.toInt().toString() + " fps")
        }
        // Ursache bevorzugt aus cause, sonst aus der Meldung des Fehlers selbst.
        val cause = error.cause
        val detail = (cause?.message ?: error.message ?: "").take(120)
        if (detail.isNotBlank()) parts.add(detail)
        val frames = crashFrames(error)
        if (frames.isNotBlank()) parts.add("bei " + frames)
        // Returns either "" or text that begins with the separator, such as " · H.264 · 1920x1080
        // · 25 fps".
        return if (parts.isNotEmpty()) " · " + parts.joinToString(" · ") else ""
    }

    // Liefert bei Loader-/Laufzeit-Fehlern die ersten vier Frames der innersten Ursache.
    private fun crashFrames(error: PlaybackException): String {
        var cause: Throwable? = error.cause
        if (cause is Loader.UnexpectedLoaderException || cause is RuntimeException) {
            var c = cause
            // Stops when a cause refers to itself, which would otherwise loop forever.
            while (c?.cause != null && c.cause !== c) c = c.cause
            val st = c?.stackTrace ?: return ""
            return st.take(4).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        }
        return ""
    }

    private fun codecName(mime: String): String = when {
        mime.contains("hevc") || mime.contains("h265") -> "HEVC/H.265"
        mime.contains("avc") -> "H.264"
        mime.contains("mpeg2") -> "MPEG-2"
        mime.contains("av01") -> "AV1"
        mime.contains("vp9") -> "VP9"
        mime.contains("eac3") -> "Dolby Digital Plus"
        // Must come after eac3, because "eac3" also contains "ac3".
        mime.contains("ac3") -> "Dolby Digital"
        mime.contains("ac4") -> "Dolby AC-4"
        mime.contains("true-hd") || mime.contains("truehd") -> "Dolby TrueHD"
        mime.contains("dts") -> "DTS"
        mime.contains("mpeg-l2") -> "MP2"
        mime.contains("opus") -> "Opus"
        // Other types fall back to their subtype, for example "audio/mp4a-latm" becomes
        // "MP4A-LATM".
        mime.isEmpty() -> "unbekannt"
        else -> mime.substringAfter('/').uppercase()
    }

    private fun placeVideo(x: Double, y: Double, w: Double, h: Double) {
        placeView(playerView, x, y, w, h)
    }
    private fun parkVideo() {
        // A 1x1 view at a negative offset stays visible but off-screen. findVideoSurface skips
        // views of 1 px or less.
        playerView.layoutParams = FrameLayout.LayoutParams(1, 1).apply { leftMargin = -4; topMargin = -4 }
        playerView.visibility = View.VISIBLE
    }

    // ---- Hilfe: Video-Frame per PixelCopy abgreifen ----

    private fun findVideoSurface(view: View): SurfaceView? {
        if (view === webView) return null
        if (!view.isShown || view.width <= 1 || view.height <= 1) return null
        if (view is SurfaceView) {
            // Nur eine gueltige Surface laesst sich per PixelCopy kopieren.
            val s = view.holder.surface
            return if (s != null && s.isValid) view else null
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findVideoSurface(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    // Liefert den Frame an window.__helpFrame; bei jedem Abbruch wird ein leerer Frame gemeldet.
    private fun frameDone(b64: String) {
        frameBusy = false
        if (!uiReady) return
        webView.evaluateJavascript(
            "window.__helpFrame && window.__helpFrame(" + JSONObject.quote(b64) + ")", null)
    }

    // Kopiert den aktuellen Video-Frame per PixelCopy in eine Bitmap (hoechstens 960 px breit).
    private fun grabVideoFrame(maxW: Int, quality: Int) {
        // While a copy is pending, new requests are dropped without calling frameDone.
        if (frameBusy) return
        // PixelCopy requires API 24.
        if (Build.VERSION.SDK_INT < 24) { frameDone(""); return }
        val sv = try { findVideoSurface(root) } catch (_: Throwable) { null }
        if (sv == null) { frameDone(""); return }
        val w = maxW.coerceIn(80, 960)
        // Seitenverhaeltnis der Surface bewahren.
        val outW = Math.min(w, sv.width)
        // For example, a 1920x1080 surface with maxW 2000 gives w 960 and an output of 960x540.
        val outH = (outW.toLong() * sv.height / sv.width).toInt().coerceAtLeast(1)
        val bmp = try { Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888) } catch (_: Throwable) { frameDone(""); return }
        frameBusy = true
        try {
            PixelCopy.request(sv, bmp, { result -> onFrameCopied(bmp, quality, this@MainActivity, result) }, handler)
        } catch (_: Throwable) { frameBusy = false; bmp.recycle(); frameDone("") }
    }
}
