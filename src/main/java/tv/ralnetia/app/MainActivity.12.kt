package tv.ralnetia.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer
    private val handler = Handler(Looper.getMainLooper())

    // VLC-Engine: useVlc == true → VLC übernimmt; sonst der ExoPlayer.
    private lateinit var vlc: VlcEngine
    @Volatile private var useVlc = false

    // Der Bridge-Thread bedient Status-Abfragen aus Cache-Werten, die auf dem
    // Main-Thread aktualisiert werden.
    @Volatile private var cachedPlaying: Boolean = false
    @Volatile private var cachedPosition: Double = 0.0
    @Volatile private var cachedDuration: Double = 0.0

    private var audioLangs: List<String>? = null
    private var subtitleIndex = 0

    // URL des gerade geladenen Streams.
    private var currentUrl: String = ""

    inner class Bridge {

        /** DOM-Rechteck der Video-Bühne → Overlay-Position. */
        @JavascriptInterface
        fun setRect(x: Double, y: Double, w: Double, h: Double) {
            handler.post {
                // The rectangle goes to whichever engine is active when the post runs.
                if (useVlc) placeView(vlc.view(root), x, y, w, h) else placeVideo(x, y, w, h)
            }
        }

        @JavascriptInterface
        fun stop() {
            handler.post {
                // The ExoPlayer, the video view and VLC are all released, then the cache is
                // refreshed so polls report the stopped state.
                SyncTap.stop()
                player.stop()
                player.clearMediaItems()
                parkVideo()
                vlc.stop(); useVlc = false      // VLC-Stream ebenfalls sofort freilassen
                currentUrl = ""
                updateCache()
            }
        }

        @JavascriptInterface
        fun toggle() {
            handler.post {
                if (useVlc) vlc.toggle() else player.playWhenReady = !player.playWhenReady
                updateCache()
            }
        }

        @JavascriptInterface
        fun setResize(mode: String) {
            handler.post {
                // Both engines get the mode, so it survives a switch between VLC and ExoPlayer.
                vlc.setResize(mode)
                playerView.resizeMode = when (mode) {
                    "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM   // füllen, beschnitten
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL   // strecken, verzerrt
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT      // voll, schwarze Ränder
                }
            }
        }

        // Cache-basiert, ohne Sync-Call auf den Main-Thread.
        @JavascriptInterface
        fun isPlaying(): Boolean = cachedPlaying

        @JavascriptInterface
        fun position(): Double = cachedPosition

        @JavascriptInterface
        fun duration(): Double = cachedDuration

        @JavascriptInterface
        fun seekTo(seconds: Double) {
            handler.post {
                if (useVlc) { vlc.seekTo(seconds); return@post }
                // A live item that cannot seek ignores the request instead of jumping.
                if (player.isCurrentMediaItemLive && !player.isCurrentMediaItemSeekable) return@post
                // Seconds become whole ms, so 1.5 gives 1500. Negative targets clamp to 0.
                player.seekTo((seconds * 1000).toLong().coerceAtLeast(0L))
            }
        }

        @JavascriptInterface
        fun seekBy(seconds: Double) {
            handler.post {
                if (useVlc) { vlc.seekBy(seconds); return@post }
                if (player.isCurrentMediaItemLive && !player.isCurrentMediaItemSeekable) return@post
                // Relative to the current position in ms. At 5000 ms, seekBy(-10) gives -5000,
                // which clamps to 0.
                val target = (player.currentPosition + (seconds * 1000).toLong()).coerceAtLeast(0L)
                player.seekTo(target)
            }
        }

        @JavascriptInterface
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun nextAudio(): String = onMain {
            if (useVlc) return@onMain vlc.nextAudio()
            val groups = groups(C.TRACK_TYPE_AUDIO)
            if (groups.isEmpty()) return@onMain ""
            // Nur eine Tonspur: kein Durchschalten, sondern zeigen
            if (groups.size == 1) {
                // The "=" prefix tells the web side that only one track exists and nothing was
                // switched.
                return@onMain "=" + trackName(groups[0].getTrackFormat(0), "Tonspur 1")
            }
            // If no audio group is selected, the cycle counts from index 0. With 3 groups and none
            // selected, the next group is index 1.
            val current = groups.indexOfFirst { it.isSelected }.coerceAtLeast(0)
            val next = (current + 1) % groups.size
            select(groups[next])
            trackName(groups[next].getTrackFormat(0), "Tonspur ${next + 1}")
        }

        @JavascriptInterface
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun nextSubtitle(): String = onMain {
            if (useVlc) return@onMain vlc.nextSubtitle()
            val groups = groups(C.TRACK_TYPE_TEXT)
            if (groups.isEmpty()) return@onMain ""
            // Cycles through every text group and then "Aus". With 2 groups, the index goes 0 → 1
            // → -1 (off) → 0, and the call after off adds 1 to -1 and lands on the first group.
            subtitleIndex += 1
            if (subtitleIndex >= groups.size) {
                // -1 marks subtitles as off, so the next call starts again at the first group.
                subtitleIndex = -1; player.trackSelectionParameters =
                    player.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                "Aus"
            } else {
                select(groups[subtitleIndex])
                trackName(groups[subtitleIndex].getTrackFormat(0), "Untertitel ${subtitleIndex + 1}")
            }
        }

        /** Alle Spuren der Gattung als JSON-Liste. */
        @JavascriptInterface
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun tracks(kind: String): String = onMain {
            if (useVlc) return@onMain vlc.tracks(kind)
            val type = if (kind == "text") C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
            val arr = JSONArray()
            groups(type).forEachIndexed { i, g ->
                val f = g.getTrackFormat(0)
                val def = if (type == C.TRACK_TYPE_TEXT) "Untertitel ${i + 1}" else "Tonspur ${i + 1}"
                arr.put(JSONObject()
                    .put("i", i)
                    .put("name", trackName(f, def))
                    .put("detail", trackDetail(f))
                    .put("selected", g.isSelected))
            }
            arr.toString()
        }

        /** Spur per Index wählen (−1 = Untertitel aus). */
        @JavascriptInterface
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun selectTrack(kind: String, index: Int): Boolean = onMain {
            if (useVlc) return@onMain vlc.selectTrack(kind, index)
            val type = if (kind == "text") C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
            // A negative index turns subtitles off for text only. For audio, a negative index
            // falls through and returns false.
            if (type == C.TRACK_TYPE_TEXT && index < 0) {
                subtitleIndex = -1
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                return@onMain true
            }
            val groups = groups(type)
            if (index in groups.indices) {
                if (type == C.TRACK_TYPE_TEXT) subtitleIndex = index
                select(groups[index]); true
            } else false
        }

        /** Bevorzugte Audio-Sprachen, vom Web gesetzt. */
        @JavascriptInterface
        fun setAudioLangs(langs: String) {
            // Parsed on the bridge thread and assigned on the main thread. " DE, en,," gives
            // ["de", "en"].
            val list = langs.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            handler.post { audioLangs = list }
        }

        /** Vorausgewählte Spuren per Namen verzögert anwenden (nur ExoPlayer). */
        @JavascriptInterface
        fun applyPrefs(audio: String, subtitle: String) {
            // Runs 300 ms later on the main thread. The VLC check happens then, not at call time.
            handler.postDelayed({
                if (useVlc) return@postDelayed
                if (audio.isNotBlank()) {
                    // Names must match exactly, and the first matching group wins.
                    groups(C.TRACK_TYPE_AUDIO).firstOrNull {
                        trackName(it.getTrackFormat(0), "") == audio
                    }?.let { select(it) }
                }
                // "Aus" is the label nextSubtitle returns for off, so it selects nothing here.
                if (subtitle.isNotBlank() && subtitle != "Aus") {
                    val groups = groups(C.TRACK_TYPE_TEXT)
                    val i = groups.indexOfFirst { trackName(it.getTrackFormat(0), "") == subtitle }
                    if (i >= 0) { subtitleIndex = i; select(groups[i]) }
                }
            }, 300)
        }

        @JavascriptInterface
        fun showKeyboard() {
            handler.post {
                // WebView fokussieren und Soft-Keyboard zeigen; sonst nach 200 ms erzwungen erneut.
                webView.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                val shown = imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
                if (!shown) {
                    // The forced retry happens only when the implicit request was refused.
                    handler.postDelayed({ imm.showSoftInput(webView, InputMethodManager.SHOW_FORCED) }, 200)
                }
            }
        }

        /** Geräte-ID (ANDROID_ID), leer wenn nicht verfügbar. */
        @JavascriptInterface
        fun deviceId(): String = Settings.Secure.getString(
            contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        /** Installierte externe Video-Player als JSON-Liste. */
        @JavascriptInterface
        fun externalPlayers(): String {
            val arr = JSONArray()
            try {
                val probe = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("http://example.com/film.mkv"), "video/*")
                val seen = HashSet<CharSequence>()
                for (ri in packageManager.queryIntentActivities(
                    probe, PackageManager.MATCH_DEFAULT_ONLY)) {
                    val ai = ri.activityInfo ?: continue
                    val pkg = ai.packageName ?: continue
                    // Each package is listed once, even when it exposes several matching
                    // activities.
                    if (pkg == packageName || !seen.add(pkg)) continue  // keine Selbst-Referenz
                    val name = ri.loadLabel(packageManager).toString().ifEmpty { pkg }
                    arr.put(JSONObject().put("pkg", pkg).put("name", name))
                }
            } catch (e: Exception) { /* Fehler → bisher gefundene Liste */ }
            return arr.toString()
        }
    }

}
