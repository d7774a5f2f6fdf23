package tv.ralnetia.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.webkit.WebView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject

// MainActivity fields and the inner Bridge class that exposes native calls (EPG lookup and
// search, stream timing, casting, tunnelling, engine choice and codec or display queries) to
// the web view.
class MainActivity : Activity() {
    private lateinit var playerView: androidx.media3.ui.PlayerView
    private lateinit var vlc: VlcEngine
    private lateinit var webView: WebView

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Readers copy this reference into a local first, so one lookup sees a single map even if a
     * new one is assigned meanwhile.
     */
    @Volatile private var epgMap: java.util.HashMap<String, String> = java.util.HashMap()

    // EPG time shift in ms, subtracted from the corrected clock when picking the airing program.
    @Volatile private var epgShift = 0L
    // Offset in ms added to the local clock for EPG lookups.
    @Volatile private var clockOff = 0L

    // lastBitrate - stream bitrate in bps, reported by netInfo in kbps; quiet - set from JS via setQuiet.
    @Volatile private var lastBitrate = 0L
    @Volatile internal var quiet = false
    private lateinit var httpFactory: DefaultHttpDataSource.Factory
    private lateinit var player: ExoPlayer

    // Stream sync: whether the stream PTS probe is on.
    @Volatile private var ptsProbe = false

    @Volatile private var tsAdjuster: androidx.media3.common.util.TimestampAdjuster? = null
    // Last probed stream PTS in ms, -1 when unknown.
    @Volatile private var cachedPtsMs = -1.0
    @Volatile private var cachedPtsAt = 0L // elapsedRealtime() of last read
    @Volatile private var cachedPtsRunning = false
    // Buffered media in ms, reported by bufferedMs.
    @Volatile private var cachedBufMs = -1.0

    @Volatile private var forceVlcNext = false

    inner class Bridge {

        @android.webkit.JavascriptInterface
        fun epgFor(id: String): String = epgMap[id] ?: ""
        @android.webkit.JavascriptInterface
        /** Titles of the programs CURRENTLY AIRING: channel id - title. */
        fun epgNow(ids: String): String {
            val out = JSONObject()
            try {
                // The corrected clock minus the shift. With clockOff 2000 and epgShift 3600000,
                // programs are matched as if it were 59 min 58 s earlier.
                val now = System.currentTimeMillis() + clockOff - epgShift
                val arr = JSONArray(ids)
                // Snapshot of the volatile field, so every id in this call is looked up in the
                // same map.
                val map = epgMap
                for (i in 0 until arr.length()) {
                    val id = arr.getString(i)
                    val js = map[id] ?: continue
                    // Each entry is read as [start_ms, end_ms, title], and the entries must be
                    // sorted by start for the early break below to be correct.
                    val a = JSONArray(js)
                    for (j in 0 until a.length()) {
                        val e = a.getJSONArray(j)
                        if (e.getLong(0) <= now && e.getLong(1) > now) {
                            out.put(id, e.getString(2))
                            break
                        }
                        // Every later entry starts even later, so nothing further can be airing.
                        if (e.getLong(0) > now) break
                    }
                }
            } catch (_: Throwable) {}
            return out.toString()
        }

        @android.webkit.JavascriptInterface
        /** Of ids (JSON array) return only those that have an EPG in epgMap. */
        fun epgHas(ids: String): String {
            val out = JSONArray()
            try {
                val arr = JSONArray(ids)
                val map = epgMap
                for (i in 0 until arr.length()) { val id = arr.getString(i); if (map.containsKey(id)) out.put(id) }
            } catch (_: Throwable) {}
            return out.toString()
        }

        @android.webkit.JavascriptInterface
        /** Airing now with start and end time: id - [title, start_ms, end_ms]. Lookup as in epgNow. */
        fun epgNowFull(ids: String): String {
            val out = JSONObject()
            try {
                val now = System.currentTimeMillis() + clockOff - epgShift
                val arr = JSONArray(ids)
                val map = epgMap
                for (i in 0 until arr.length()) {
                    val id = arr.getString(i)
                    val js = map[id] ?: continue
                    val a = JSONArray(js)
                    for (j in 0 until a.length()) {
                        val e = a.getJSONArray(j)
                        if (e.getLong(0) <= now && e.getLong(1) > now) { out.put(id, JSONArray().put(e.getString(2)).put(e.getLong(0)).put(e.getLong(1))); break }
                        if (e.getLong(0) > now) break
                    }
                }
            } catch (_: Throwable) {}
            return out.toString()
        }

        @android.webkit.JavascriptInterface
        /** Search all programs in EPG by a phrase.
         * Async: runs on a separate thread so the bridge isn't blocked.
         * To the callback window.__androidEpgSearch(cb, resultJson). */
        fun epgSearch(query: String, cb: String) {
            // The map is captured on the calling thread, so the search runs over the map that was
            // current when it was requested.
            val map = epgMap
            Thread {
                val out = JSONObject()
                try { epgSearchRun(map, query, out) } catch (_: Throwable) {}
                // cb and the result are passed through JSONObject.quote so they become valid JS
                // string literals. The guard skips the call when the page defines no handler.
                val js = "window.__androidEpgSearch && window.__androidEpgSearch(" +
                    JSONObject.quote(cb) + "," + JSONObject.quote(out.toString()) + ")"
                // WebView calls must run on the main thread. The callback fires even when the
                // search threw, in which case it gets an empty object.
                handler.post { try { webView.evaluateJavascript(js, null) } catch (_: Throwable) {} }
            }.start()
        }

        @android.webkit.JavascriptInterface
        fun epgSync(url: String, account: String, ids: String) {
            val wanted = HashSet<String>()
            // If ids is malformed, only the ids parsed before the error are wanted, possibly none.
            try { val ja = JSONArray(ids); for (i in 0 until ja.length()) wanted.add(ja.getString(i)) } catch (_: Throwable) {}
            epgDownload(url, account, wanted)
        }

        @android.webkit.JavascriptInterface
        fun keepAwake(on: Boolean) {
            handler.post { if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }

        @android.webkit.JavascriptInterface
        /** Last measured stream bitrate in kbps (lastBitrate is bps). */
        fun netInfo(): String = "{\"kbps\":" + (lastBitrate / 1000) + "}"

        @android.webkit.JavascriptInterface
        /** Buffer mode: small/normal/large, anything else is normal. Stored in prefs; the player is
         * rebuilt with createPlayer, keeps the track selection parameters and is swapped into playerView. */
        fun setBuffer(mode: String) {
            // The preference is saved before the player is rebuilt.
            val buf = if (mode == "small" || mode == "large") mode else "normal"
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit().putString("buffer", buf).apply()
            handler.post {
                try {
                    val f = httpFactory; val old = player
                    // The new player is built and attached before the old one is released, so
                    // playerView never holds a released player.
                    player = createPlayer(f)
                    player.trackSelectionParameters = old.trackSelectionParameters
                    playerView.player = player
                    old.release()
                } catch (_: Throwable) {}
            }
        }

        /** Live engine preference: "exo" | "vlc", stored in prefs. */
        @android.webkit.JavascriptInterface
        fun setLiveEngine(mode: String) {
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit().putString("liveEngine", if (mode == "vlc") "vlc" else "exo").apply()
        }
        @android.webkit.JavascriptInterface
        fun getLiveEngine(): String = getSharedPreferences("imptv_native", MODE_PRIVATE).getString("liveEngine", "exo") ?: "exo"

        @android.webkit.JavascriptInterface
        /** "vlc" forces the next playback through VLC; any other mode clears it. */
        fun setNextEngine(mode: String) { forceVlcNext = (mode == "vlc") }

        @android.webkit.JavascriptInterface
        /** Stream sync: turn the PTS probe on/off; turning it off drops the cached value. */
        fun setPtsProbe(on: Boolean) {
            // Dropping the cached value stops a later re-enable from returning a stale PTS.
            ptsProbe = on; if (!on) { tsAdjuster = null; cachedPtsMs = -1.0 }
        }

        @android.webkit.JavascriptInterface
        /** Stream sync: stream position (PTS in ms) AT THIS MOMENT, or -1 if the probe is off
         * or no value is known. */
        fun streamPtsMs(): Double {
            val v = cachedPtsMs
            if (v < 0 || !ptsProbe) return -1.0
            // Extrapolation: extrapolate the stored PTS by the time elapsed since measurement
            return if (cachedPtsRunning) v + (android.os.SystemClock.elapsedRealtime() - cachedPtsAt) else v
        }

        @android.webkit.JavascriptInterface
        /** Stream sync jump: the player is switched to the URL SyncTap prepares for the target PTS.
         * Returns false when SyncTap is inactive; the cached PTS is invalidated. */
        fun syncJump(pts: Double): Boolean {
            if (!SyncTap.active) return false
            handler.post {
                val uri = SyncTap.prepareJump(pts) ?: return@post
                // Cleared again inside the post, after prepareJump, because that runs later on the
                // main thread.
                cachedPtsMs = -1.0
                // Playback speed is reset to normal before the new item starts.
                player.setPlaybackSpeed(1f)
                player.setMediaItem(MediaItem.fromUri(uri))
                player.prepare()
                player.playWhenReady = true
                updateCache()
            }
            // Cleared right away, so streamPtsMs returns -1 between this return and the posted
            // switch. True only means a jump was queued; it is skipped if prepareJump returns
            // null.
            cachedPtsMs = -1.0
            return true
        }

        @android.webkit.JavascriptInterface
        /** Casting is offered only on touch devices that are not TVs. */
        fun castAvailable(): Boolean {
            var ok = false
            try {
                val ui = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                if (ui.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
                    !packageManager.hasSystemFeature("android.software.leanback") &&
                    !packageManager.hasSystemFeature("amazon.hardware.fire_tv") &&
                    packageManager.hasSystemFeature("android.hardware.touchscreen")) {
                    ok = true
                }
            } catch (_: Throwable) {}
            return ok
        }

        @android.webkit.JavascriptInterface
        fun castScan(ip: String?): Boolean {
            // A null ip is passed on as an empty string. Found devices arrive later as
            // "castDevices" events, not in the return value.
            TvCast.scan(this@MainActivity, ip ?: "") { emit("castDevices", it) }
            return true
        }

        @android.webkit.JavascriptInterface
        fun castPlay(id: String, url: String, title: String?): Boolean {
            // The outcome is delivered as a "castResult" event; the returned true only means the
            // request was handed on.
            TvCast.play(id, url, title ?: "") { ok, msg ->
                emit("castResult", JSONObject().put("ok", ok).put("msg", msg).toString())
            }
            return true
        }

        @android.webkit.JavascriptInterface
        fun castStop(id: String): Boolean {
            TvCast.stop(id)
            return true
        }

        @android.webkit.JavascriptInterface
        fun syncRange1(): Double = SyncTap.lastPts

        @android.webkit.JavascriptInterface
        fun bufferedMs(): Double = cachedBufMs

        @android.webkit.JavascriptInterface
        /** Tunnel mode: "off" or "auto"; clears the broken mark and reapplies tunnelling. */
        fun setTunnel(mode: String) {
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
                .putString("tunnel", if (mode != "off") "auto" else "off")
                .putBoolean("tunnelBroken", false).apply()
            handler.post { applyTunnel(tunnelWanted()) }
        }

        @android.webkit.JavascriptInterface
        fun getTunnel(): String =
            if (tunnelPref() != "off") {
                // Below API 23 this reports "broken" even if the broken mark was never set.
                if (!tunnelBroken() && Build.VERSION.SDK_INT >= 23) "auto" else "broken"
            } else "off"

        @android.webkit.JavascriptInterface
        fun setQuiet(on: Boolean) { quiet = on }

        @android.webkit.JavascriptInterface
        fun hasVlc(): Boolean = this@MainActivity::vlc.isInitialized && vlc.available

        @android.webkit.JavascriptInterface
        /** Highest display height, with widths taken as 16:9 heights; 0 on failure. */
        fun maxVideoHeight(): Int {
            var h = 0
            try {
                val d = windowManager.defaultDisplay
                h = if (Build.VERSION.SDK_INT >= 23) {
                    // A 2560x1080 mode gives max(1080, 1440) = 1440, and a 1920x1080 mode gives
                    // 1080.
                    d.supportedModes.maxOf { maxOf(it.physicalHeight, it.physicalWidth * 9 / 16) }
                } else {
                    val m = DisplayMetrics()
                    d.getRealMetrics(m)
                    maxOf(m.heightPixels, m.widthPixels * 9 / 16)
                }
            } catch (_: Throwable) {}
            return h
        }

        @android.webkit.JavascriptInterface
        /** Decoder, HDR, display and memory capabilities as JSON; empty string on failure. */
        fun codecCaps(): String {
            var out = ""
            try {
                var hdr = false
                val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder }
                val hevc = capsFor(decoders, "video/hevc")
                // HEVC counts as 4K if any HEVC decoder accepts a 3840x2160 frame.
                val hevc4k = hevc.any { it.videoCapabilities?.isSizeSupported(3840, 2160) == true }
                val hevc10 = hevc.any { c ->
                    c.profileLevels.any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
                }
                // Kept in its own try, so a failed HDR query leaves hdr false without losing the
                // codec results.
                try {
                    val d = windowManager.defaultDisplay
                    if (Build.VERSION.SDK_INT >= 24) {
                        if ((d.hdrCapabilities?.supportedHdrTypes?.size ?: 0) > 0) hdr = true
                    }
                } catch (_: Throwable) {}
                val o = JSONObject()
                o.put("avc", hasCodec(decoders, "video/avc"))
                o.put("hevc", hevc.isNotEmpty())
                o.put("hevc4k", hevc4k)
                o.put("hevc10", hevc10)
                o.put("vp9", hasCodec(decoders, "video/x-vnd.on2.vp9"))
                o.put("av1", hasCodec(decoders, "video/av01"))
                o.put("ac3", hasCodec(decoders, "audio/ac3"))
                o.put("eac3", hasCodec(decoders, "audio/eac3"))
                o.put("dts", hasCodec(decoders, "audio/vnd.dts"))
                o.put("hdr", hdr)
                o.put("maxH", maxVideoHeight())
                o.put("ram", totalMemMb())
                out = o.toString()
            } catch (_: Throwable) {}
            return out
        }
    }
}
