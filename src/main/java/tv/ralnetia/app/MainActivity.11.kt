package tv.ralnetia.app

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var player: ExoPlayer
    private lateinit var httpFactory: DefaultHttpDataSource.Factory
    private lateinit var vlc: VlcEngine
    /**
     * Written on the main thread inside posted blocks, but read directly by liveCatchUp on the
     * calling thread, so it needs to be volatile.
     */
    @Volatile private var useVlc = false
    private val handler = Handler(Looper.getMainLooper())
    private var readySent = false
    private var blankSent = false
    private var blankSince = 0L
    private var videoWarned = false
    private var subtitleIndex = 0
    private var audioOffRetry = false
    private var audioWarned = false
    private var lastFrames = -1
    private var freezeFixes = 0
    private var frozenSent = false
    private var frozenSince = 0L
    private var langPickPending = false
    private var tunnelOffNow = false
    private var tunnelProbe = false
    private var tunnelChecked = false
    private var readyAt = 0L
    private var firstFrame = false
    private var firstReadyAt = 0L
    private var behindWall = 0L
    private var multi: MultiView? = null
    private var audioLangs = listOf("de", "ger", "deu")
    @Volatile private var currentIsLive = true
    @Volatile private var ptsProbe = false  // live mode via SyncTap instead of a plain media item
    @Volatile private var forceVlcNext = false  // one-shot: the next live open() is handed to VLC
    private var currentUrl = ""   // last opened URL

    /**
     * Filled by the background count in health(). Until the first count finishes, "cache" reports
     * 0.
     */
    @Volatile private var cacheMb = 0L

    /**
     * Starts at 0, so the first health() call always starts a count.
     */
    @Volatile private var cacheCountAt = 0L

    // stall watchdog threshold in ms, set via setStallMs
    @Volatile private var stallMs = 2500L

    @Volatile private var lastBitrate = 0L

    /**
     * Bridge methods are called off the main thread, so they read these cached values instead of
     * querying the player.
     */
    @Volatile private var cachedBehind = 0L

    @Volatile private var cachedLiveSeekable = false

    inner class Bridge {

        // whether any codec in [list] lists [mime] among its supported types
        private fun has(list: List<MediaCodecInfo>, mime: String): Boolean =
            list.any { info -> info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }

        // capabilities for [mime] of every codec in [list] that supports it; codecs that fail are skipped
        private fun caps(list: List<MediaCodecInfo>, mime: String): List<MediaCodecInfo.CodecCapabilities> =
            list.mapNotNull { info ->
                if (info.supportedTypes.any { it.equals(mime, ignoreCase = true) })
                    try { info.getCapabilitiesForType(mime) } catch (e: Throwable) { null }
                else null
            }

        @JavascriptInterface
        fun isOnline(): Boolean = currentOnline()

        @JavascriptInterface
        fun setStallMs(ms: Int) { stallMs = ms.coerceIn(500, 5000).toLong() }

        // the status line's live metrics; entries that can't be read stay out of the JSON
        @JavascriptInterface
        fun health(): String {
            val o = JSONObject()
            try {
                val st = StatFs(filesDir.path)
                o.put("stFree", st.availableBytes / 1048576L)
                o.put("stTotal", st.totalBytes / 1048576L)
            } catch (e: Throwable) {}
            try {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
                o.put("ramFree", mi.availMem / 1048576L); o.put("ramTotal", mi.totalMem / 1048576L); o.put("lowMem", mi.lowMemory)
            } catch (e: Throwable) {}
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetwork needs API 23. Below that, "net" is sent as "".
                val caps = if (Build.VERSION.SDK_INT >= 23) cm.getNetworkCapabilities(cm.activeNetwork) else null
                val tr = when {
                    caps == null -> ""
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "lan"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wlan"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobil"
                    else -> "anders"
                }
                o.put("net", tr)
                if (tr == "wlan") {
                    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wm.connectionInfo?.let { wi ->
                        // an rssi outside -127..0 means unknown and is left out
                        if (wi.rssi in -127 until 1) o.put("rssi", wi.rssi)
                        // A zero frequency or link speed means unknown, so it is left out.
                        if (wi.frequency > 0) o.put("mhz", wi.frequency)
                        if (wi.linkSpeed > 0) o.put("link", wi.linkSpeed)
                    }
                }
            } catch (e: Throwable) {}
            // Bits per second become kbps; for example, 4_500_000 becomes 4500.
            o.put("kbps", lastBitrate / 1000L)
            // Seconds since boot, including time spent in deep sleep.
            o.put("up", android.os.SystemClock.elapsedRealtime() / 1000)
            if (cacheMb >= 0) o.put("cache", cacheMb)
            if (System.currentTimeMillis() - cacheCountAt > 30 * 60_000L) {
                // The timestamp is set before the thread starts, so calls within the next 30
                // minutes don't start another walk.
                cacheCountAt = System.currentTimeMillis()
                // Walking the cache trees can be slow. This call returns the previous figure, and
                // the new one shows up on a later call.
                Thread {
                    try {
                        var size = 0L
                        kotlin.sequences.sequence {
                            // Either directory can be null, for example when external storage is
                            // unavailable.
                            cacheDir?.let { yield(it) }
                            externalCacheDir?.let { yield(it) }
                        }.forEach { d -> d.walkTopDown().forEach { f -> if (f.isFile) size += f.length() } }
                        cacheMb = size / 1048576L
                    } catch (e: Throwable) {}
                }.start()
            }
            return o.toString()
        }

        // live delay catch-up: how far playback is behind the live edge, and a jump back to it
        @JavascriptInterface fun liveBehindMs(): Long = cachedBehind

        @JavascriptInterface
        fun liveCatchUp(): Boolean {
            // False means no seek was scheduled. True only means the seek was posted, not that it
            // has happened yet.
            if (useVlc || !cachedLiveSeekable) return false
            // Zeroing cachedBehind lets liveBehindMs report 0 at once instead of the old delay.
            handler.post { try { player.seekToDefaultPosition(); behindWall = 0; cachedBehind = 0 } catch (e: Throwable) {} }
            return true
        }

        // -- total RAM in MB --
        @JavascriptInterface
        fun totalMemMb(): Int = try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            (mi.totalMem / 1048576).toInt()
        } catch (e: Throwable) { 0 }

        // -- buffer preference (handed to the VLC engine on the next open) --
        @JavascriptInterface
        fun getBuffer(): String =
            getSharedPreferences("imptv_native", Context.MODE_PRIVATE).getString("buffer", "normal") ?: "normal"

        // -- list persistence: a list's JSON per name in the files directory, written to a
        //    temp file and renamed into place --
        private fun cacheFile(name: String) =
            File(filesDir, "liste-" + name.replace(Regex("[^a-zA-Z0-9]"), "") + ".json")
        @JavascriptInterface
        fun cacheSave(name: String, text: String): Boolean =
            try { val f = cacheFile(name); val tmp = File(f.path + ".tmp")
                  // Writing to a temp file first keeps the old list intact if the write fails. The
                  // result is renameTo's.
                  tmp.writeText(text); tmp.renameTo(f) } catch (e: Throwable) { false }
        @JavascriptInterface
        fun cacheLoad(name: String): String =
            try { cacheFile(name).takeIf { it.exists() }?.readText() ?: "" } catch (e: Throwable) { "" }
        @JavascriptInterface
        fun cacheClear(name: String) { try { cacheFile(name).delete() } catch (e: Throwable) {} }
        // -- time of the last renderer loss, as stored under "renderGone" --
        @JavascriptInterface
        fun lastCrash(): Double =
            getSharedPreferences("imptv_native", Context.MODE_PRIVATE).getLong("renderGone", 0L).toDouble()

        // opens [url] in the main video area: live streams go to VLC when it is chosen, else ExoPlayer
        @JavascriptInterface
        fun open(url: String, x: Double, y: Double, w: Double, h: Double) {
            // All state changes run on the main thread, where the player and views live, and in
            // call order.
            handler.post {
                readySent = false
                blankSent = false
                blankSince = 0L
                videoWarned = false
                subtitleIndex = -1
                audioOffRetry = false
                audioWarned = false
                lastFrames = -1
                freezeFixes = 0
                frozenSent = false
                // Freeze timing counts from this open, not from the epoch.
                frozenSince = System.currentTimeMillis()
                langPickPending = audioLangs.isNotEmpty()
                tunnelOffNow = false
                tunnelProbe = false
                tunnelChecked = false
                readyAt = 0L
                firstFrame = false
                firstReadyAt = 0L
                behindWall = 0L
                cachedBehind = 0L
                applyTunnel(tunnelWanted())
                // Track choices from the previous stream are undone: overrides are dropped,
                // subtitles start off, and audio is re-enabled.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverrides()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .setPreferredAudioLanguages(*audioLangs.toTypedArray())
                    .build()
                // Liveness is decided only by "/live/" in the URL.
                currentIsLive = url.contains("/live/")
                currentUrl = url
                val prefs = getSharedPreferences("imptv_native", Context.MODE_PRIVATE)
                // VLC is used only for live URLs, only when it is available, and never while
                // ptsProbe routes live playback through SyncTap.
                useVlc = currentIsLive && vlc.available && !ptsProbe &&
                    (forceVlcNext || prefs.getString("liveEngine", "exo") == "vlc")
                // The one-shot flag is cleared on every open, even when the URL isn't live.
                forceVlcNext = false
                if (useVlc) {
                    // ExoPlayer and SyncTap are stopped before VLC takes the view, so the two
                    // engines never play together.
                    SyncTap.stop()
                    player.stop()
                    player.clearMediaItems()
                    parkVideo()
                    placeView(vlc.view(root), x, y, w, h)
                    vlc.open(url, true, prefs.getString("buffer", "normal") ?: "normal")
                    updateCache()
                    return@post
                }
                vlc.stop()
                placeVideo(x, y, w, h)
                // The speed would otherwise carry over from the previous stream.
                player.setPlaybackSpeed(1.0f)
                // HLS playlists bypass SyncTap even in probe mode.
                if (currentIsLive && ptsProbe && !url.contains(".m3u8")) {
                    player.setMediaItem(MediaItem.fromUri(SyncTap.start(url, httpFactory)))
                } else {
                    SyncTap.stop()
                    player.setMediaItem(MediaItem.fromUri(url))
                }
                player.prepare()
                player.playWhenReady = true
                updateCache()
            }
        }

        // multiview: stops the main playback first if one is running
        @JavascriptInterface
        fun mvOpen(i: Int, url: String, x: Double, y: Double, w: Double, h: Double) {
            handler.post {
                try {
                    // A non-empty currentUrl means main playback is running. Clearing it makes
                    // later mvOpen calls skip this teardown.
                    if (currentUrl.isNotEmpty()) {
                        SyncTap.stop()
                        player.stop()
                        player.clearMediaItems()
                        parkVideo()
                        vlc.stop()
                        useVlc = false
                        currentUrl = ""
                        updateCache()
                    }
                    mv().open(i, url, x, y, w, h)
                } catch (e: Throwable) {}
            }
        }

        @JavascriptInterface
        fun mvRect(i: Int, x: Double, y: Double, w: Double, h: Double) {
            handler.post { try { multi?.rect(i, x, y, w, h) } catch (e: Throwable) {} }
        }

        @JavascriptInterface
        fun mvClose(i: Int) {
            handler.post { try { multi?.close(i) } catch (e: Throwable) {} }
        }

        @JavascriptInterface
        fun mvAudio(i: Int) {
            handler.post { try { multi?.setAudio(i) } catch (e: Throwable) {} }
        }

        @JavascriptInterface
        fun mvCloseAll() {
            handler.post {
                try {
                    multi?.closeAll()
                    // Until the next mvOpen, mvRect, mvClose and mvAudio do nothing.
                    multi = null
                } catch (e: Throwable) {}
            }
        }
    }
}
