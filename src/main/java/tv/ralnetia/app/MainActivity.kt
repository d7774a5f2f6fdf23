package tv.ralnetia.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.Locale

class MainActivity : Activity() {

    companion object {
        const val LIST_HOST = "lists.tvapp.example"
        private const val REQ_EXTERNAL = 4711
        const val THUMB_HOST = "thumbs.tvapp.example"
    }

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var player: ExoPlayer
    private var playerView: PlayerView? = null
    private var multi: MultiView? = null
    private var trackSelector: DefaultTrackSelector? = null
    private lateinit var httpFactory: DefaultHttpDataSource.Factory
    private var mediaSession: MediaSession? = null
    @Volatile private var useVlc = false
    @Volatile private var forceVlcNext = false
    private lateinit var vlc: VlcEngine
    @Volatile private var inFront = false
    private var displayOff = false
    @Volatile private var quiet = false
    private var audioOffRetry = false
    private var tickCount = 0

    @Volatile private var netOnline = true

    // Re-checks connectivity and reports a change to the web app.
    private val netCheck = Runnable {
        val now = currentOnline()
        if (now != netOnline) {
            netOnline = now
            // The page-side hook may not exist yet; the && skips the call in that case.
            if (uiReady) webView.evaluateJavascript("window.__androidNet && window.__androidNet($now)", null)
        }
    }

    private var netCb: ConnectivityManager.NetworkCallback? = null

    private var hdmiOff = false
    private var tvOn = true

    private val tvOffRunnable = Runnable {
        // Checked again when the delay expires, so only a state that is still off reports the TV
        // as off.
        if (hdmiOff || displayOff) {
            tvOn = false
            if (uiReady) webView.evaluateJavascript("window.__androidTv && window.__androidTv(false)", null)
        }
    }

    private val hdmiReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // The sticky HDMI broadcast is redelivered on every registration and only replays the
            // last known state, so it is skipped; only later plug changes update hdmiOff.
            if (isInitialStickyBroadcast) return
            val st = i.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", -1)
            // A broadcast without the plug-state extra yields -1 and leaves hdmiOff unchanged.
            if (st < 0) return
            hdmiOff = st == 0
            tvSignalChanged()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var subtitleIndex = -1
    private var lastFrames = -1
    private var blankSince = 0L
    private var behindPos = 0L
    private var behindWall = 0L
    @Volatile private var clockOff = 0L
    @Volatile private var stallMs = 1000L
    private var blankSent = false
    private var frozenSince = 0L
    private var frozenSent = false
    private var freezeFixes = 0
    private var lastFixAt = 0L
    private var lastKeyAt = 0L
    private var tunnelProbe = false
    private var tunnelCountersOk = false
    private var tunnelFreezes = 0
    private var probePrev: IntArray? = null
    private var tunnelOffNow = false
    private var tunnelChecked = false
    private var probeBusy = false
    private var frameBusy = false
    @Volatile private var epgBusy = false
    @Volatile private var ptsProbe = false
    @Volatile private var openChatPending = false
    private var langPickPending = false
    private var probeAt = 0L
    private var audioWarned = false
    private var videoWarned = false
    private var firstFrame = false
    private var firstReadyAt = 0L
    private var posAtReady = 0L
    @Volatile private var epgMap = HashMap<String, String>()
    @Volatile private var epgMeta = "{}"
    @Volatile private var epgShift = 0L
    private var readyAt = 0L
    private var readySent = false
    private var currentUrl = ""
    private var audioLangs: List<String> = emptyList()
    private var audioAtReady = -1

    // Every 500 ms: health checks for the Media3 path, cache update and the "time" event
    // (only every 10th tick while quiet).
    private val ticker = object : Runnable {
        override fun run() {
            tickCount++
            val emitNow = !(quiet && tickCount % 10 != 0)
            if (!useVlc) {
                // Each check has its own try, so a throw in one still lets the others and the
                // repost below run.
                try { checkTunnel() } catch (_: Throwable) { }
                try { checkBlank() } catch (_: Throwable) { }
                try { checkFrozen() } catch (_: Throwable) { }
            }
            updateCache()
            if (emitNow) {
                if (useVlc) {
                    updateMediaSession(vlc.playingNow())
                    if (vlc.playingNow()) emit("time", cachedPosition)
                    try { lastBitrate = vlc.bitrate() } catch (_: Throwable) { }
                } else if (player.playbackState == Player.STATE_READY && player.isPlaying) {
                    emit("time", cachedPosition)
                }
            }
            // The runnable reschedules itself; stopping it needs handler.removeCallbacks(ticker).
            handler.postDelayed(this, 500)
        }
    }

    // Android key codes mapped to the key codes the web app expects.
    private val keyMap = mapOf(
        KeyEvent.KEYCODE_BACK to 10009, KeyEvent.KEYCODE_ESCAPE to 10009,
        KeyEvent.KEYCODE_DPAD_CENTER to 13, KeyEvent.KEYCODE_ENTER to 13,
        KeyEvent.KEYCODE_NUMPAD_ENTER to 13,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to 10252, KeyEvent.KEYCODE_HEADSETHOOK to 10252,
        KeyEvent.KEYCODE_MEDIA_PLAY to 415, KeyEvent.KEYCODE_MEDIA_PAUSE to 19,
        KeyEvent.KEYCODE_MEDIA_STOP to 413, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to 417,
        KeyEvent.KEYCODE_MEDIA_REWIND to 412,
        KeyEvent.KEYCODE_CHANNEL_UP to 427, KeyEvent.KEYCODE_PAGE_UP to 427,
        KeyEvent.KEYCODE_CHANNEL_DOWN to 428, KeyEvent.KEYCODE_PAGE_DOWN to 428,
        KeyEvent.KEYCODE_PROG_RED to 403, KeyEvent.KEYCODE_PROG_GREEN to 404,
        KeyEvent.KEYCODE_PROG_YELLOW to 405, KeyEvent.KEYCODE_PROG_BLUE to 406,
        KeyEvent.KEYCODE_MENU to 405,
    )
    private var msState = -1
    @Volatile private var cacheMb = -1L
    @Volatile private var safeInsetsJson = "{\"l\":0,\"r\":0}"
    @Volatile private var cachedPosition = 0.0
    @Volatile private var cachedDuration = 0.0
    @Volatile private var cachedPlaying = false
    @Volatile private var cachedBehind = 0L
    @Volatile private var cachedLiveSeekable = false
    @Volatile private var currentIsLive = false
    @Volatile private var cacheCountAt = 0L
    @Volatile private var cachedPtsMs = -1.0
    @Volatile private var cachedPtsAt = 0L
    @Volatile private var cachedPtsRunning = false
    @Volatile private var cachedBufMs = -1.0
    private val thumbDir by lazy { File(cacheDir, "thumbs").apply { mkdirs() } }
    @Volatile private var lastBitrate = 0L
    @Volatile private var tsAdjuster: TimestampAdjuster? = null
    private val apiAgents by lazy { listOf(
        "TvApp/1.0 (Linux; Android ${Build.VERSION.RELEASE})",
        "okhttp/4.12.0", "VLC/3.0.20 LibVLC/3.0.20",
    ) }
    /**
     * Matches runs of Unicode combining marks (category M).
     */
    private val marks = "\\p{M}+".toRegex()

    /**
     * Created on first use and then reused. Messages from MultiView are posted to the main looper
     * before they reach the WebView.
     */
    private fun mv(): MultiView = multi ?: MultiView(this, root, httpFactory, { webView }, { json: String ->
        handler.post {
            if (uiReady) webView.evaluateJavascript("window.__androidMv && window.__androidMv($json)", null)
        }
    }).also { multi = it }

    /**
     * Guards against touching lateinit fields before onCreate has set both.
     */
    private val uiReady get() = ::webView.isInitialized && ::player.isInitialized

    private fun currentOnline(): Boolean = try {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork needs API 23. Any network with INTERNET, or a connected legacy active
        // network, also counts as online, so a gap in the active network alone does not read as
        // offline.
        if (Build.VERSION.SDK_INT >= 23) {
            val a = cm.activeNetwork
            val na = if (a != null) cm.getNetworkCapabilities(a) else null
            (na != null && na.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) ||
                cm.allNetworks.any { cm.getNetworkCapabilities(it)
                    ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true } ||
                cm.activeNetworkInfo?.isConnected == true
        } else cm.activeNetworkInfo?.isConnected == true
    } catch (_: Throwable) { true }

    private fun netChanged() {
        // Debounces bursts of onAvailable/onLost into one check 1.5 s after the last event.
        // netCheck reports only a real flip of netOnline.
        handler.removeCallbacks(netCheck)
        handler.postDelayed(netCheck, 1500)
    }

    // Reports "TV on" at once, "TV off" only after the off state held for 8 s.
    private fun tvSignalChanged() {
        // Each change cancels a pending off report. An off state that turns back on within 8 s
        // therefore reports nothing, and repeated off events restart the 8 s wait.
        handler.removeCallbacks(tvOffRunnable)
        val off = hdmiOff || displayOff
        if (!off) {
            if (!tvOn) {
                tvOn = true
                if (uiReady) webView.evaluateJavascript("window.__androidTv && window.__androidTv(true)", null)
            }
        } else handler.postDelayed(tvOffRunnable, 8000)
    }

    private fun watchTv() {
        try {
            registerReceiver(hdmiReceiver, IntentFilter("android.media.action.HDMI_AUDIO_PLUG"))
        } catch (_: Throwable) { }
        try {
            val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
            dm.registerDisplayListener(object : DisplayManager.DisplayListener {
                override fun onDisplayChanged(id: Int) {
                    val st = try {
                        // A display that is gone by lookup time yields null and is ignored. A
                        // throwing lookup is ignored too.
                        dm.getDisplay(id)?.state ?: return
                    } catch (_: Throwable) { return }
                    // Only STATE_OFF counts as off; doze and other states count as on.
                    displayOff = st == Display.STATE_OFF
                    tvSignalChanged()
                }

                override fun onDisplayAdded(id: Int) {}
                override fun onDisplayRemoved(id: Int) {}
            }, handler)
        } catch (_: Throwable) { }
    }

    private fun watchNetwork() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Network callbacks run off the main thread. Posting keeps netChanged and the
                    // WebView call on the main looper.
                    handler.post { netChanged() }
                }

                override fun onLost(network: Network) {
                    handler.post { netChanged() }
                }
            }
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                cb,
            )
            netCb = cb
            // Set after registering, so the first debounced check compares against the state at
            // registration time.
            netOnline = currentOnline()
        } catch (_: Throwable) { }
    }

    // "de" and "en" match by language code prefix or by a word in the label; any other want
    // must equal the language code.
    private fun langMatches(f: Format, want: String): Boolean {
        // A null language or label becomes empty and matches no pattern.
        val lang = (f.language ?: "").lowercase(Locale.ROOT)
        val label = (f.label ?: "").lowercase(Locale.ROOT)
        return when (want) {
            "de" -> lang.contains(Regex("^(de|deu|ger)(-|$)")) ||
                label.contains(Regex("(^|[^a-z])(deutsch|german|ger|deu|de)([^a-z]|$)"))
            "en" -> lang.contains(Regex("^(en|eng)(-|$)")) ||
                label.contains(Regex("(^|[^a-z])(englisch|english|eng|en)([^a-z]|$)"))
            else -> lang == want
        }
    }

}
