/*
 * Hosts a web-based TV interface in a full-screen WebView and plays the main stream natively
 * underneath it, using Media3 ExoPlayer or a VLC-based engine, plus a multi-view helper for
 * several tiles. The page drives everything through the AndroidBridge JavaScript interface. Most
 * bridge calls post their work to the main-thread handler, and the activity answers by evaluating
 * window.__android* callbacks, with player events going through emit. A 500 ms ticker refreshes
 * volatile cached state (position, duration, live delay, PTS) that bridge getters read without
 * touching the player, and it runs blank, freeze and tunnelling checks that may reopen the stream.
 * The WebView client serves thumbnails and lists from local hosts and proxies provider API calls
 * natively, while EPG data is downloaded as XMLTV, reduced to one JSON string per channel in
 * epgMap and saved to epg.txt.
 */
package tv.ralnetia.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Native RalnetiaTV host: Media3/ExoPlayer bzw. VLC fuer die Wiedergabe, ein WebView fuer
 * Bedienoberflaeche und JS-Logik. Provider-API-Aufrufe des WebViews werden ueber
 * shouldInterceptRequest nativ beantwortet.
 */
// MainActivity fields and the inner Bridge class that exposes native calls (EPG lookup and
// search, stream timing, casting, tunnelling, engine choice and codec or display queries) to
// the web view.
class MainActivity : Activity() {

    companion object {
        const val LIST_HOST = "lists.tvapp.example"
        /**
         * Request code passed to startActivityForResult by openExternal. onActivityResult forwards
         * only results that carry this code, or the VPN request code, to the page; anything else
         * is dropped.
         */
        private const val REQ_EXTERNAL = 4711
        const val THUMB_HOST = "thumbs.tvapp.example"
    }

    /**
     * Top-level container built in buildUi. The player view is added before the WebView, so the
     * transparent WebView draws over the video; the VLC view and multi-view tiles are placed
     * inside it with placeView-style margins.
     */
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    /**
     * Replaced as a whole by setBuffer, so code that needs the current player must read this field
     * again rather than keep an older reference.
     */
    private lateinit var player: ExoPlayer
    private lateinit var playerView: PlayerView
    /**
     * Created lazily by mv() when the first multi-view tile opens, and set back to null by
     * mvCloseAll so the next open builds a fresh one.
     */
    private var multi: MultiView? = null
    /**
     * Reassigned by every createPlayer call, so it always belongs to the newest player;
     * applyTunnel changes the parameters of this selector.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * One factory shared by ExoPlayer, MultiView and SyncTap. providerResponse may switch its user
     * agent to whichever identity a provider accepted.
     */
    private lateinit var httpFactory: DefaultHttpDataSource.Factory
    private var mediaSession: MediaSession? = null
    /**
     * True while the current main stream runs on VLC. It is chosen in open and cleared by stop and
     * mvOpen, and it decides which engine the ticker, updateCache, seeks and track calls address.
     * It is volatile because bridge threads read it.
     */
    @Volatile private var useVlc = false
    /**
     * One-shot request set by setNextEngine; open reads it for a single stream and then clears it.
     */
    @Volatile private var forceVlcNext = false
    /**
     * Created in buildUi; its events reach the page through emit, just like ExoPlayer's.
     */
    private lateinit var vlc: VlcEngine
    /**
     * True between onStart and onStop. onRenderProcessGone uses it to tell a background kill of
     * the renderer from a loss while the user is watching.
     */
    @Volatile private var inFront = false
    /**
     * Read together with hdmiOff to decide whether the TV counts as off, both in tvSignalChanged
     * and in the delayed tvOffRunnable.
     */
    internal var displayOff = false
    /**
     * Set by setQuiet. While it is on, the ticker emits the time event only on every tenth tick,
     * so the page gets an update every 5 s instead of every 0.5 s.
     */
    @Volatile internal var quiet = false
    /**
     * Guards handleCodecError so that audio is disabled and playback retried at most once per
     * open; open resets it.
     */
    private var audioOffRetry = false
    /**
     * Counts ticker runs; only its value modulo 10 matters, for the quiet mode.
     */
    private var tickCount = 0

    /**
     * Connectivity state last reported to the page; netCheck calls the page only when a fresh
     * reading differs from it.
     */
    @Volatile private var netOnline = true

    // Re-checks connectivity and reports a change to the web app.
    private val netCheck = Runnable {
        // Runs on the main thread because netChanged posts this runnable to the handler 1.5 s
        // after the last network callback.
        val now = currentOnline()
        if (now != netOnline) {
            netOnline = now
            if (uiReady) webView.evaluateJavascript("window.__androidNet && window.__androidNet($now)", null)
        }
    }

    /**
     * Kept so that onDestroy can unregister the callback; it stays null if registration threw.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null

    /**
     * Comes from the HDMI audio plug broadcast: true when the reported plug state is 0.
     */
    private var hdmiOff = false
    /**
     * Last state reported to the page, starting as on. tvSignalChanged reports "on" only on a real
     * transition from false to true.
     */
    private var tvOn = true

    /**
     * Runs 8 s after an off signal. It checks the flags again, so it reports off only if the TV
     * still counts as off at that moment; tvSignalChanged also removes it on every new signal.
     */
    private val tvOffRunnable = Runnable {
        if (hdmiOff || displayOff) {
            tvOn = false
            if (uiReady) webView.evaluateJavascript("window.__androidTv && window.__androidTv(false)", null)
        }
    }

    private val hdmiReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // The sticky broadcast replayed at registration describes the state that was already
            // there, not a change, so it is ignored.
            if (isInitialStickyBroadcast) return
            val st = i.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", -1)
            // A missing extra gives -1 and is ignored. State 0 sets hdmiOff, and any positive
            // state clears it.
            if (st < 0) return
            hdmiOff = st == 0
            tvSignalChanged()
        }
    }

    /**
     * Main-looper handler. Player, WebView and view work that is requested from bridge or worker
     * threads is posted here, and onDestroy removes every callback and message it holds, including
     * the ticker.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index into the supported text groups of the selected subtitle, or -1 for off. nextSubtitle
     * cycles it, and selectTrack and applyPrefs set it.
     */
    private var subtitleIndex = -1
    /**
     * Last frame count, or position-derived pseudo count, seen by checkFrozen. -1 means there is
     * no baseline yet after an open or an automatic reopen.
     */
    private var lastFrames = -1
    private var blankSince = 0L
    /**
     * behindPos and behindWall form the baseline of trackBehind: the playback position and the
     * elapsed-realtime clock when the delay measurement started. behindWall 0 means no measurement
     * is running.
     */
    private var behindPos = 0L
    private var behindWall = 0L
    /**
     * Offset in ms from setClockOffset. epgNow and epgNowFull add it to the device clock before
     * finding the airing programme.
     */
    @Volatile private var clockOff = 0L
    /**
     * Time without frame progress before checkFrozen emits frozen. setStallMs clamps it to
     * 500..5000 ms; the default is 4 s.
     */
    @Volatile private var stallMs = 4000L
    /**
     * One-shot flag so that checkBlank reports at most once per open.
     */
    private var blankSent = false
    /**
     * Time when the current frame count was first seen. The hiccup, frozen and reopen timers all
     * measure from here, and a pause resets it.
     */
    private var frozenSince = 0L
    private var frozenSent = false
    /**
     * Number of automatic reopens for frozen video in the current burst. It is capped at four and
     * drops back to 0 once the picture has moved again more than 90 s after the last reopen.
     */
    private var freezeFixes = 0
    private var lastFixAt = 0L
    /**
     * Time of the previous key sent to the page; sendKey reports the gap to it.
     */
    private var lastKeyAt = 0L
    /**
     * True during the normal-mode rerun that checkTunnel starts after a tunnelling problem. Its
     * outcome decides whether the device is marked as broken for tunnelling.
     */
    private var tunnelProbe = false
    /**
     * Set once the video decoder counter rises while tunnelling is on. From then on checkFrozen
     * trusts the counter instead of the position-based pseudo count.
     */
    private var tunnelCountersOk = false
    /**
     * Freezes seen with tunnelling on; it is not reset per open. The second one marks tunnelling
     * broken for the device.
     */
    private var tunnelFreezes = 0
    /**
     * Luma values of the previous 32×18 probe, used for the diff value; videoProbe(reset=true)
     * clears it.
     */
    private var probePrev: IntArray? = null
    /**
     * True once tunnelling has been switched off for the current stream, by checkTunnel or
     * checkFrozen; open resets it.
     */
    private var tunnelOffNow = false
    /**
     * Marks that checkTunnel has reached a verdict for this playback, so it does not judge again
     * until a reopen or a new open clears the flag.
     */
    private var tunnelChecked = false
    /**
     * Busy flags against overlapping PixelCopy requests; probeDone and frameDone clear them.
     */
    private var probeBusy = false
    private var frameBusy = false
    /**
     * Keeps a second EPG download from starting while one runs; the download thread clears it in
     * its finally block.
     */
    @Volatile private var epgBusy = false
    /**
     * Stream-sync mode set by setPtsProbe. It routes non-HLS live streams through SyncTap, keeps
     * live streams off VLC, makes the extractor factory install a fresh TimestampAdjuster, and
     * lets updateCache compute PTS values.
     */
    @Volatile private var ptsProbe = false
    /**
     * Set when a chat-open request arrives before the page can take it; takeOpenChat reads and
     * clears it.
     */
    @Volatile private var openChatPending = false
    /**
     * Set by open when preferred audio languages exist. The first tracks change that contains
     * supported audio runs pickPreferredAudio and clears it.
     */
    private var langPickPending = false
    /**
     * Start time of the current video probe. A probe that has been busy for 4 s or more no longer
     * blocks a new one.
     */
    private var probeAt = 0L
    /**
     * One-shot warnings per open, for audio and for video tracks that this device cannot decode.
     */
    private var audioWarned = false
    private var videoWarned = false
    /**
     * Set by onRenderedFirstFrame. checkBlank, checkTunnel and checkFrozen's tunnel path use it to
     * know whether any picture has appeared.
     */
    private var firstFrame = false
    /**
     * Wall time of the first READY state after open or a tunnel reopen; checkBlank's grace periods
     * count from it.
     */
    private var firstReadyAt = 0L
    /**
     * Position when checkTunnel's window started. Less than 1.5 s of progress over the window
     * counts as frozen.
     */
    private var posAtReady = 0L
    /**
     * Maps a channel id to a JSON array string of [start, stop, title, desc] entries. The field is
     * only ever replaced, never mutated, and readers take a local copy of the reference before
     * they iterate.
     */
    @Volatile private var epgMap = HashMap<String, String>()
    /**
     * JSON meta line of the saved EPG, with at, account, channels and count, or "{}" when none is
     * loaded.
     */
    @Volatile private var epgMeta = "{}"
    /**
     * Correction from setEpgShift, subtracted from the clock in epgNow and epgNowFull.
     */
    @Volatile private var epgShift = 0L
    /**
     * Start of checkTunnel's observation window; it is 0 whenever the player is not in playing
     * state.
     */
    private var readyAt = 0L
    /**
     * Makes the ready event fire only once per open, even when READY recurs after buffering.
     */
    private var readySent = false
    /**
     * URL of the main stream. It is empty after stop or when multi-view takes over, which also
     * stops checkFrozen from reopening anything.
     */
    private var currentUrl = ""
    /**
     * Lowercased preferred audio languages, in order, from setAudioLangs. open applies them as
     * preferred languages, and pickPreferredAudio matches them against track formats.
     */
    private var audioLangs: List<String> = emptyList()
    /**
     * Rendered audio buffer count when checkTunnel's window started; no growth by the end of the
     * window means no sound.
     */
    private var audioAtReady = -1

    // Every 500 ms: health checks for the Media3 path, cache update and the "time" event
    // (only every 10th tick while quiet).
    private val ticker = object : Runnable {
        override fun run() {
            // Example: with quiet on, ticks 10, 20 and 30 emit and the nine ticks between them
            // stay silent; with quiet off every tick emits.
            tickCount++
            val emitNow = !(quiet && tickCount % 10 != 0)
            // The health checks read ExoPlayer counters and states, so they are skipped while VLC
            // plays. Each check is wrapped separately, so one failure does not stop the others or
            // the ticker.
            if (!useVlc) {
                try { checkTunnel() } catch (_: Throwable) { }
                try { checkBlank() } catch (_: Throwable) { }
                try { checkFrozen() } catch (_: Throwable) { }
            }
            // Refreshed on every tick, regardless of quiet, so the bridge getters stay current
            // even when time events are throttled.
            updateCache()
            if (emitNow) {
                if (useVlc) {
                    // VLC has no player listener in this class, so its playing state is pushed to
                    // the media session from the tick.
                    updateMediaSession(vlc.playingNow())
                    if (vlc.playingNow()) emit("time", cachedPosition)
                    try { lastBitrate = vlc.bitrate() } catch (_: Throwable) { }
                } else if (player.playbackState == Player.STATE_READY && player.isPlaying) {
                    emit("time", cachedPosition)
                }
            }
            // Re-posting at the end keeps exactly one ticker chain running; onDestroy ends it by
            // clearing the handler.
            handler.postDelayed(this, 500)
        }
    }

    // Android key codes mapped to the key codes the web app expects.
    private val keyMap = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to 38, KeyEvent.KEYCODE_DPAD_DOWN to 40,
        KeyEvent.KEYCODE_DPAD_LEFT to 37, KeyEvent.KEYCODE_DPAD_RIGHT to 39,
        KeyEvent.KEYCODE_BACK to 10009, KeyEvent.KEYCODE_ESCAPE to 10009,
        // Radio-/Headset-Mitte (KEYCODE_HEADSETHOOK) = Enter.
        KeyEvent.KEYCODE_DPAD_CENTER to 13, KeyEvent.KEYCODE_ENTER to 13,
        KeyEvent.KEYCODE_HEADSETHOOK to 13, KeyEvent.KEYCODE_SPACE to 13,
        KeyEvent.KEYCODE_NUMPAD_ENTER to 13,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to 10252,
        KeyEvent.KEYCODE_MEDIA_PLAY to 415, KeyEvent.KEYCODE_MEDIA_PAUSE to 19,
        KeyEvent.KEYCODE_MEDIA_STOP to 413, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to 417,
        KeyEvent.KEYCODE_MEDIA_REWIND to 412,
        KeyEvent.KEYCODE_CHANNEL_UP to 427, KeyEvent.KEYCODE_PAGE_UP to 427,
        KeyEvent.KEYCODE_CHANNEL_DOWN to 428, KeyEvent.KEYCODE_PAGE_DOWN to 428,
        KeyEvent.KEYCODE_INFO to 457, KeyEvent.KEYCODE_GUIDE to 172,
        KeyEvent.KEYCODE_PROG_RED to 403, KeyEvent.KEYCODE_PROG_GREEN to 404,
        // Gelbe Taste = Player-Einstellungen.
        KeyEvent.KEYCODE_PROG_YELLOW to 1006,
        KeyEvent.KEYCODE_PROG_BLUE to 406,
        KeyEvent.KEYCODE_MENU to 405,
        KeyEvent.KEYCODE_HOME to -1,
    )
    /**
     * Last PlaybackState value pushed to the media session, or -1 before the first push.
     */
    private var msState = -1

    /**
     * Size of the cache directories in MB, computed in the background by health at most once every
     * 30 minutes.
     */
    @Volatile private var cacheMb = 0L
    /**
     * Side insets of the display cutout in dp, as JSON. updateSafeInsets writes it and safeInsets
     * returns it.
     */
    @Volatile private var safeInsetsJson = "{\"l\":0,\"r\":0}"
    /**
     * These cached values are written on the main thread by updateCache and read by bridge calls
     * on the bridge thread without blocking. Position and duration are in seconds.
     */
    @Volatile private var cachedPosition = 0.0
    @Volatile private var cachedDuration = 0.0
    @Volatile private var cachedPlaying = false
    /**
     * Estimated live delay in ms, from trackBehind.
     */
    @Volatile private var cachedBehind = 0L
    /**
     * Decides whether liveCatchUp may seek; it is always false under VLC.
     */
    @Volatile private var cachedLiveSeekable = false
    /**
     * True when the opened URL contains /live/. It chooses between VLC and SyncTap routing and
     * gates playItem's SyncTap path.
     */
    @Volatile private var currentIsLive = false
    /**
     * Time of the last cache-size scan started by health; 0 means no scan has run yet.
     */
    @Volatile private var cacheCountAt = 0L
    /**
     * Stream PTS in ms measured at cachedPtsAt on the elapsed-realtime clock, or -1 when unknown.
     * It is filled only while ptsProbe is on.
     */
    @Volatile private var cachedPtsMs = -1.0
    @Volatile private var cachedPtsAt = 0L
    /**
     * Whether the player was playing at the measurement; only then does streamPtsMs extrapolate.
     */
    @Volatile private var cachedPtsRunning = false
    /**
     * Buffered ms ahead of the position, or -1 when unknown. It is updated only while ptsProbe is
     * on.
     */
    @Volatile private var cachedBufMs = -1.0
    /**
     * Disk cache for proxied thumbnails under the app cache directory, created on first use;
     * trimThumbs bounds its size.
     */
    private val thumbDir by lazy { File(cacheDir, "thumbs").apply { mkdirs() } }
    /**
     * Bandwidth estimate in bits per second, from ExoPlayer's analytics listener or from VLC's
     * bitrate on each emitting tick.
     */
    @Volatile private var lastBitrate = 0L
    /**
     * Adjuster of the latest TsExtractor created during a PTS probe. Its timestamp offset turns
     * player position into stream PTS in updateCache.
     */
    @Volatile private var tsAdjuster: TimestampAdjuster? = null
    /**
     * User-Agent identities tried in order for provider API calls. The first is the default, and
     * providerResponse remembers per host the one that worked.
     */
    private val apiAgents by lazy { listOf(
        "TvApp/1.0 (Linux; Android ${Build.VERSION.RELEASE})",
        "okhttp/4.12.0", "VLC/3.0.20 LibVLC/3.0.20",
    ) }
    /**
     * Matches runs of combining marks left after NFD normalization, so foldText can strip accents.
     */
    private val marks = "\\p{M}+".toRegex()

    /**
     * Returns the cached MultiView or creates it on first use. Its event callback may come from
     * any thread, so it posts to the main thread and forwards the JSON to window.__androidMv only
     * once the UI exists.
     */
    private fun mv(): MultiView = multi ?: MultiView(this, root, httpFactory, { webView }, { json: String ->
        handler.post {
            if (uiReady) webView.evaluateJavascript("window.__androidMv && window.__androidMv($json)", null)
        }
    }).also { multi = it }

    /**
     * True once buildUi has created both the WebView and the player. Callbacks that can fire
     * earlier, for example while the crash report dialog still holds back buildUi, check it before
     * touching either.
     */
    private val uiReady get() = ::webView.isInitialized && ::player.isInitialized

    /**
     * Counts the device as online if the active network has internet capability, if any network
     * has it, or if the legacy active network info says connected. Before API 23 only the legacy
     * check runs. Any exception yields true, so an error is never reported as offline.
     */
    private fun currentOnline(): Boolean = try {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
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
        // Debounces network callbacks: each call pushes the check 1.5 s further out, so a burst of
        // lost and available events gives a single report.
        handler.removeCallbacks(netCheck)
        handler.postDelayed(netCheck, 1500)
    }

    // Reports "TV on" at once, "TV off" only after the off state held for 8 s.
    internal fun tvSignalChanged() {
        // Removing the pending off report first means an on signal within 8 s cancels it, and a
        // repeated off signal restarts the 8 s wait.
        handler.removeCallbacks(tvOffRunnable)
        val off = hdmiOff || displayOff
        if (!off) {
            if (!tvOn) {
                tvOn = true
                if (uiReady) webView.evaluateJavascript("window.__androidTv && window.__androidTv(true)", null)
            }
        } else handler.postDelayed(tvOffRunnable, 8000)
    }

    /**
     * Listens to the HDMI audio plug broadcast and to display changes. Each registration may fail
     * on its own without affecting the other.
     */
    private fun watchTv() {
        try {
            registerReceiver(hdmiReceiver, IntentFilter("android.media.action.HDMI_AUDIO_PLUG"))
        } catch (_: Throwable) { }
        try {
            val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
            dm.registerDisplayListener(TvDisplayListener(dm, this), handler)
        } catch (_: Throwable) { }
    }

    private fun watchNetwork() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Network callbacks arrive off the main thread, so both of them post netChanged to the
            // handler, where the timer and the WebView call are handled.
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    handler.post { netChanged() }
                }

                override fun onLost(network: Network) {
                    handler.post { netChanged() }
                }
            }
            // Only networks with internet capability are watched.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                cb,
            )
            netCb = cb
            // The initial state is read after registering, so no change that happens between the
            // two steps is missed by later callbacks.
            netOnline = currentOnline()
        } catch (_: Throwable) { }
    }

    // "de" and "en" match by language code prefix or by a word in the label; any other want
    // must equal the language code.
    private fun langMatches(f: Format, want: String): Boolean {
        // Example: want "de" matches language "deu" or "de-AT", or a label "Deutsch (AD)". A label
        // "Dendro" does not match, because the word must be bounded by non-letters.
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
    /**
     * Runs from onTracksChanged while langPickPending is set. The flag is cleared as soon as
     * supported audio groups exist, so only the first such tracks change counts. With a single
     * group there is nothing to choose; otherwise the first preferred language that any group
     * matches wins.
     */
    private fun pickPreferredAudio(tracks: Tracks) {
        val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
        if (groups.isEmpty()) return
        langPickPending = false
        if (groups.size < 2) return
        for (want in audioLangs) {
            val m = groups.filter { g ->
                (0 until g.length).any { i -> langMatches(g.getTrackFormat(i), want) }
            }
            if (m.isEmpty()) continue
            // Example: for "de" with groups [German audio description, German], the second group
            // is chosen. If every match describes video, the first match is taken anyway.
            val best = m.firstOrNull { (it.getTrackFormat(0).roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) == 0 } ?: m[0]
            // Skipping select when the group is already chosen avoids a needless track
            // reselection.
            if (!best.isSelected) select(best)
            return
        }
    }

    // ── Direct video ('tunnelled playback') ──────────────────────────────
    // Used while the preference is "auto", the device has not been marked
    // as broken for it and the API level is 23 or higher.
    private fun tunnelPref(): String =
        getSharedPreferences("imptv_native", MODE_PRIVATE).getString("tunnel", "auto") ?: "auto"
    /**
     * Set when tunnelling failed on this device, by checkTunnel or the second tunnelled freeze;
     * only setTunnel clears it.
     */
    private fun tunnelBroken(): Boolean =
        getSharedPreferences("imptv_native", MODE_PRIVATE).getBoolean("tunnelBroken", false)
    /**
     * Reads preferences on each call; open, checkTunnel, checkBlank and checkFrozen all call it,
     * so a setTunnel change is seen at once.
     */
    private fun tunnelWanted(): Boolean =
        tunnelPref() == "auto" && !tunnelBroken() && android.os.Build.VERSION.SDK_INT >= 23
    // Applies the tunnelling parameter; errors are ignored.
    private fun applyTunnel(on: Boolean) {
        try {
            trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(on))
        } catch (e: Throwable) {}
    }

    /**
     * True when some selected group is audio. Missing audio output only counts as a tunnelling
     * problem if audio was actually selected.
     */
    private fun hasAudioTrack(): Boolean =
        player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
    /**
     * Rendered audio output buffers so far, or -1 when no audio decoder counters exist;
     * ensureUpdated makes the count current before it is read.
     */
    private fun audioCount(): Int =
        player.audioDecoderCounters?.let { it.ensureUpdated(); it.renderedOutputBufferCount } ?: -1
    /**
     * Reports once per open that the stream shows no picture. It runs only on the ExoPlayer path
     * from the ticker, waits for the first READY and a grace period, and never fires after the
     * first frame has rendered.
     */
    private fun checkBlank() {
        // firstReadyAt being 0 covers both the time before the first READY and the time after
        // checkTunnel's reopen, which resets it.
        if (blankSent || useVlc || firstFrame || firstReadyAt == 0L) return
        // Only judge while playback is wanted.
        if (!player.playWhenReady) return
        // Without a known video format, a stream that has tracks but no video
        // track (radio) is not judged.
        val tracks = player.currentTracks
        if (player.videoFormat == null &&
            tracks.groups.none { it.type == C.TRACK_TYPE_VIDEO } && !tracks.isEmpty())
            return
        // While playing, wait for the direct-output check to finish first.
        val playing = player.playbackState == Player.STATE_READY && player.isPlaying
        if (playing && tunnelWanted() && !tunnelOffNow && !tunnelChecked) return
        val now = System.currentTimeMillis()
        // Example: ready at t=0 and still buffering at 2.6 s gives stuck. Playing with tunnelling
        // already off gives blank after 1.5 s, and playing normally gives blank after 2 s.
        val lastFrameGrace = if (!playing) 2500L else if (tunnelOffNow) 1500L else 2000L
        if (now - firstReadyAt < lastFrameGrace) return
        // Set before emitting, so the message cannot repeat even if a later tick passes every
        // check again.
        blankSent = true
        // Codec and resolution go into the note.
        val vf = player.videoFormat
        // Example: an H.264 1920×1080 format gives " (H.264 1920×1080)"; an unknown format gives
        // an empty suffix.
        val vinfo = if (vf != null)
            " (" + codecName(vf.sampleMimeType ?: "") +
                (if (vf.height > 0) " " + vf.width + "×" + vf.height else "") + ")"
        else ""
        // "blank" while playing, "stuck" when playback does not get going.
        emit(if (playing) "blank" else "stuck",
            if (playing) "kein Bild$vinfo" else "kein Bild, lädt nicht weiter$vinfo")
    }
    /**
     * Watches the first seconds of playback while tunnelling is wanted, or during a normal-mode
     * probe run. The window opens at the first playing tick and lasts 5 s, or 1 s when a video
     * format exists but no frame came. At its end the stream fails if the position moved less than
     * 1.5 s, no frame rendered, or selected audio rendered no new buffers.
     */
    private fun checkTunnel() {
        if (tunnelChecked || !(tunnelWanted() || tunnelProbe)) return
        val now = System.currentTimeMillis()
        // Leaving playing state restarts the window from scratch on the next playing tick.
        if (player.playbackState != Player.STATE_READY || !player.isPlaying) {
            readyAt = 0L
            return
        }
        // First playing tick: record the baseline now and judge on a later tick.
        if (readyAt == 0L) {
            readyAt = now; posAtReady = player.currentPosition
            audioAtReady = audioCount()
            return
        }
        // Photo finish: no picture after one second — don't wait the full five.
        val photoFinish = now - readyAt >= 1_000L && player.videoFormat != null && !firstFrame
        if (now - readyAt < 5_000L && !photoFinish) return
        tunnelChecked = true
        // Example: position 12 000 ms at the window start and 12 800 ms five seconds later means
        // only 800 ms of progress, so the stream counts as frozen.
        val frozen = Math.abs(player.currentPosition - posAtReady) < 1_500L
        // Video format known, but no frame rendered.
        val noVideo = player.videoFormat != null && !firstFrame
        // A selected audio track, but no audio buffers rendered since ready.
        val audio = audioCount()
        // A count of -1 means there are no counters, which also counts as no audio when an audio
        // track is selected.
        val noAudio = hasAudioTrack() &&
            (audio < 0 || audio <= audioAtReady)
        val tunnelProblem = frozen || noVideo || noAudio
        // The reason names missing audio first, then a missing picture, and a standing picture as
        // the fallback.
        val tunnelWhy = when { noAudio -> "kein Ton"; noVideo -> "kein Bild"; else -> "Bild steht" }
        // Probe run in normal mode: if it plays fine, direct output was at
        // fault and is switched off for this device.
        if (tunnelProbe) {
            tunnelProbe = false
            if (tunnelProblem) return // the normal mode has the problem too
            // Normal mode worked where tunnelling failed, so the device is marked and tunnelWanted
            // returns false from now on, also after a restart.
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
                .putBoolean("tunnelBroken", true).apply()
            emit("notice", "Direkte Bildausgabe klappt auf diesem Gerät nicht – " +
                "normaler Modus ist jetzt eingestellt.")
            return
        }
        // Tunnelling worked; tunnelChecked stays set, so this playback is not judged again.
        if (!tunnelProblem) return
        // Reopen the channel in normal mode and probe it there.
        tunnelOffNow = true; tunnelProbe = true; tunnelChecked = false
        readyAt = 0L; firstFrame = false; firstReadyAt = 0L  // fresh blank grace for the plain path
        // Tunnelling must be off before the reopen so the new selection uses normal output.
        // tunnelProbe keeps checkTunnel running for the normal-mode run even while tunnelWanted is
        // still true.
        applyTunnel(false)
        player.stop()
        // playItem takes the SyncTap route during a PTS probe. With no current URL the item
        // already in the player is simply prepared again.
        if (currentUrl.isNotEmpty()) player.setMediaItem(playItem())
        player.prepare(); player.playWhenReady = true
        emit("notice", "Direkte Bildausgabe: $tunnelWhy – Sender läuft jetzt im normalen Modus …")
    }

    /**
     * Detects a picture that stopped moving while the player reports playing. It compares a frame
     * count between ticks, emits hiccup when movement resumes after 2.5 s or more, emits frozen
     * after stallMs, and after 8 s reopens the stream, at most four times per burst.
     */
    private fun checkFrozen() {
        // Not playing, or having no video, resets the timer, so pauses and audio-only streams
        // never count as frozen.
        if (!player.isPlaying || player.videoFormat == null) { frozenSince = System.currentTimeMillis(); return }
        // With direct output the frame counter may stay at zero: use position
        // progress instead until the counter has counted a frame.
        val tunnel = tunnelWanted() && !tunnelOffNow
        // Without decoder counters there is nothing to compare, and the check waits for a later
        // tick.
        val c = player.videoDecoderCounters ?: return
        c.ensureUpdated()
        if (tunnel && c.renderedOutputBufferCount > 0) tunnelCountersOk = true
        // Example: position 10 100 ms gives pseudo count 40 and 10 300 ms gives 41, so movement
        // shows in steps of 250 ms.
        val frames = if (tunnel && !tunnelCountersOk)
            (player.currentPosition / 250).toInt() else c.renderedOutputBufferCount
        val nowMs = System.currentTimeMillis()
        if (frames != lastFrames) {
            // The picture moves again: a stop of 2.5 s or more that was not
            // already reported as "frozen" is reported as a hiccup.
            if (lastFrames >= 0 && nowMs - frozenSince >= 2500 && !frozenSent)
                // Example: frames that stood still from 10.0 s to 13.2 s of wall time with stallMs
                // 4000 were never reported as frozen, so hiccup 3200 is sent.
                emit("hiccup", (nowMs - frozenSince).toInt())
            lastFrames = frames; frozenSince = nowMs; frozenSent = false
            // The fix count is reset 90 s after the last fix.
            if (freezeFixes > 0 && nowMs - lastFixAt > 90_000) freezeFixes = 0
            return
        }
        // Example: with stallMs 4000, frames unchanged for 4.1 s emit frozen once. lastFrames
        // below 0 means there is no baseline after an open or reopen, so nothing is reported.
        if (nowMs - frozenSince > stallMs && !frozenSent && lastFrames >= 0) {
            frozenSent = true
            emit("frozen", null)
        }
        // After 8 s without movement the channel is reopened, at most four times.
        if (nowMs - frozenSince > 8000 && freezeFixes < 4 && currentUrl.isNotEmpty()) {
            freezeFixes++
            frozenSince = nowMs   // restart the next grace period (instead of re-triggering)
            lastFixAt = nowMs
            lastFrames = -1       // wait for movement again
            // Under tunnelling each reopen switches tunnelling off for this stream. Because
            // tunnelFreezes counts across opens, the second such freeze overall marks the device
            // as broken.
            if (tunnel) {
                tunnelFreezes++
                tunnelOffNow = true
                applyTunnel(false)
                if (tunnelFreezes >= 2) {
                    getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
                        .putBoolean("tunnelBroken", true).apply()
                    emit("stall", "Bild stand still mit direkter Bildausgabe " +
                        "(2. Mal) – direkte Bildausgabe auf diesem Gerät " +
                        "abgeschaltet")
                    emit("notice", "Bild hing – direkte Bildausgabe wurde auf diesem Gerät abgeschaltet.")
                } else {
                    emit("stall", "Bild stand still mit direkter Bildausgabe – Sender ohne sie neu geöffnet")
                }
            } else {
                emit("stall", "Bild stand still (normale Bildausgabe) – " +
                    "Sender automatisch neu geöffnet")
            }
            // Reopens the same stream from scratch. playItem keeps the SyncTap route during a PTS
            // probe.
            player.stop(); player.setMediaItem(playItem()); player.prepare(); player.playWhenReady = true
            // When tunnelling was just marked broken, the notice above has already told the user,
            // so the reload notice is skipped.
            if (!tunnel || tunnelFreezes < 2) emit("notice", "Bild hing – Sender wird neu geladen …")
        }
    }

    // Looks up the optional FFmpeg extension by reflection.
    private fun ffmpegAvailable(): Boolean =
        try {
            // Any failure, including a missing class, gives false, so builds without the extension
            // still work.
            Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary").getMethod("isAvailable")
                .invoke(null) as Boolean
        } catch (e: Throwable) {
            false
        }

    /**
     * Startup: a chat-open request from the launching intent is remembered and its extra removed,
     * so later reads of the same intent see no request. Then the launcher tile is refreshed once
     * per version, the crash handler is installed, and the UI is built either at once or after the
     * user dismisses a stored crash report.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.getBooleanExtra(ChatPush.EXTRA_OPEN_CHAT, false) == true) {
            openChatPending = true
            intent.removeExtra(ChatPush.EXTRA_OPEN_CHAT)
        }
        refreshLauncherTileAfterUpdate()
        // Install the crash reporter before the UI; a pending report is shown first.
        installCrashReporter()
        val recovered = takeCrashReport()
        // Exactly one path calls buildUi: the dialog's button when a report exists, or the direct
        // call otherwise.
        if (recovered != null) showCrashReport(recovered) { buildUi() }
        if (recovered == null) buildUi()
        // Runs even while the crash dialog holds back buildUi; its callbacks check uiReady and the
        // player's initialization before they act.
        setupMediaSession()
    }

    /**
     * Registriert eine System-Mediensitzung und reicht deren Transportbefehle als Tastencodes
     * an die Oberfläche weiter.
     */
    @SuppressLint("WrongConstant")
    private fun setupMediaSession() {
        try {
            val ms = MediaSession(this, "RalnetiaTV")
            ms.setCallback(object : MediaSession.Callback() {
                // Transport commands map to the same key codes as the remote's media keys in
                // keyMap, so the page handles both alike. Stop is sent as pause (19), next as
                // channel up and previous as channel down.
                override fun onPlay() { voiceKey(415) }
                override fun onPause() { voiceKey(19) }
                override fun onStop() { voiceKey(19) }
                override fun onFastForward() { voiceKey(417) }
                override fun onRewind() { voiceKey(412) }
                override fun onSkipToNext() { voiceKey(427) }
                override fun onSkipToPrevious() { voiceKey(428) }
                // Seeks go straight to ExoPlayer on the main thread and only for seekable items;
                // under VLC, or before the player exists, they are ignored.
                override fun onSeekTo(pos: Long) {
                    handler.post {
                        try {
                            if (!useVlc && this@MainActivity::player.isInitialized && player.isCurrentMediaItemSeekable) player.seekTo(pos)
                        } catch (_: Throwable) {}
                    }
                }
            })
            @Suppress("DEPRECATION")
            ms.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            ms.isActive = true
            mediaSession = ms
            // The first push sets paused. Later pushes come from onIsPlayingChanged and from the
            // VLC branch of the ticker.
            updateMediaSession(false)
        } catch (e: Throwable) { /* nicht fatal */ }
    }

    /** Von der Mediensitzung kommende Taste an die Oberfläche weiterreichen, sobald sie bereit ist. */
    private fun voiceKey(code: Int) {
        // The key is handled when the handler runs; if the UI has not been built by then, it is
        // dropped.
        handler.post {
            try {
                if (uiReady) sendKey(code)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Pushes playing or paused with the cached position converted to ms, for example 12.5 s
     * becomes 12500, and with speed 1 or 0 to match.
     */
    private fun updateMediaSession(playing: Boolean) {
        val ms = mediaSession ?: return
        val state = if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        // Nur bei einer Statusänderung erneuern.
        if (state == msState) return
        msState = state
        try {
            ms.setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                    PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_FAST_FORWARD or
                    PlaybackState.ACTION_REWIND or PlaybackState.ACTION_SKIP_TO_NEXT or
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, (cachedPosition * 1000).toLong(), if (playing) 1f else 0f)
                .build())
        } catch (_: Throwable) {}
    }


    /**
     * Einmal pro App-Version die "TileRefresh"-Komponente kurz deaktivieren und nach 1,5 s
     * wieder auf ihren Standardzustand setzen, damit der Launcher die Kachel neu einliest.
     */
    private fun refreshLauncherTileAfterUpdate() {
        try {
            val curVersion = packageManager.getPackageInfo(packageName, 0).let {
                // Uses longVersionCode from API 28 and the deprecated int code before it.
                if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
            }
            val prefs = getSharedPreferences("imptv_native", MODE_PRIVATE)
            // A stored version equal to the running one means the refresh already happened for
            // this install.
            if (prefs.getLong("tileVersion", 0L) == curVersion) return
            // The version is saved before the component is toggled, so a failure during the toggle
            // is not retried on the next start.
            prefs.edit().putLong("tileVersion", curVersion).apply()
            val cn = ComponentName(this, "$packageName.TileRefresh")
            val pm = packageManager
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            handler.postDelayed({
                try { pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP) } catch (_: Throwable) {}
            }, 1500)
        } catch (_: Throwable) { /* best effort */ }
    }

    /**
     * Used by the reopen paths in checkTunnel and checkFrozen; open builds its own items.
     */
    private fun playItem(): MediaItem {
        // Sync-Tap nur bei Live-Sendern im PTS-Probe-Lauf; sonst direkt die Original-URL.
        return if (SyncTap.active && currentIsLive && ptsProbe) MediaItem.fromUri(SyncTap.uri())
               else MediaItem.fromUri(currentUrl)
    }

    /**
     * Builds a fully configured ExoPlayer and, as a side effect, replaces trackSelector. buildUi
     * and setBuffer call it, and each new player starts with tunnelling set as currently wanted.
     */
    @OptIn(UnstableApi::class)
    private fun createPlayer(http: DefaultHttpDataSource.Factory): ExoPlayer {
        val renderers = CreatePlayerRenderers(this)
            .setEnableDecoderFallback(true)                // bei Initialisierungsfehler nächsten Dekoder versuchen
            // EXTENSION_RENDERER_MODE_ON: Erweiterungs-Renderer (z. B. FFmpeg) hinter den
            // Plattform-Dekodern einreihen.
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Extractor-Fabrik: im PTS-Probe-Lauf bekommt jeder TsExtractor einen frischen
        // TimestampAdjuster, der in tsAdjuster abgelegt wird.
        val baseExtractors = DefaultExtractorsFactory()
        // Both createExtractors variants go through wrap, so PTS probing applies whether or not
        // the source supplies a URI and headers.
        val extractorsFactory = object : ExtractorsFactory {
            private fun wrap(list: Array<Extractor>): Array<Extractor> {
                // ptsProbe is read whenever a source creates extractors, so toggling it affects
                // streams prepared after the change.
                if (!ptsProbe) return list
                for (i in list.indices) {
                    val e = list[i]
                    // Eigener, bei 0 startender Zeitstempelgeber für diesen Extractor.
                    if (e is TsExtractor) {
                        val adjuster = TimestampAdjuster(0L)
                        // Only the latest adjuster is kept. updateCache reads its offset to turn
                        // player position into stream PTS.
                        tsAdjuster = adjuster
                        list[i] = TsExtractor(
                            TsExtractor.MODE_SINGLE_PMT,
                            0,
                            DefaultSubtitleParserFactory(),
                            adjuster,
                            DefaultTsPayloadReaderFactory(0),
                            TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES
                        )
                    }
                }
                return list
            }
            override fun createExtractors(): Array<Extractor> =
                wrap(baseExtractors.createExtractors())

            override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
                wrap(baseExtractors.createExtractors(uri, responseHeaders))
        }

        // Puffer-Voreinstellung aus den Einstellungen: Puffer vor dem Start bzw. nach einem Stall.
        val prefs = getSharedPreferences("imptv_native", MODE_PRIVATE)
        // Einmalig Standardwerte setzen: Puffer "normal", Catch-up aus, "afr" entfernt.
        if (!prefs.getBoolean("xcDefaults1", false)) {
            prefs.edit().putString("buffer", "normal").putBoolean("catchup", false).remove("afr").putBoolean("xcDefaults1", true).apply()
        }
        val bufferSetting = prefs.getString("buffer", "normal")
        // Example: "large" waits for 5 s of buffer before starting and 10 s after a rebuffer;
        // unknown values fall back to the normal pair.
        val (bufferMin, bufferPlay) = when (bufferSetting) {
            "small"  -> 1000 to 2000
            "large"  -> 5000 to 10000
            else     -> 2500 to 5000          // "normal" (Standard)
        }
        // Minimum and maximum buffer are both 50 s, so loading keeps about 50 s ahead; only the
        // start thresholds vary with the preference.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(50_000, 50_000, bufferMin, bufferPlay)
            .build()
        // Every stream's data source is wrapped in SyncTap.Factory, and the PTS-aware extractor
        // factory is used for every stream.
        val fac = DefaultMediaSourceFactory(
                SyncTap.Factory(
                    DefaultDataSource.Factory(this, http)
                ), extractorsFactory)
        // Mindestens 10 Wiederholungsversuche bei Ladefehlern.
        fac.setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(10))
        // Tunnelling starts as currently wanted; open applies it again for each stream.
        trackSelector = DefaultTrackSelector(this).also { sel ->
            sel.setParameters(sel.buildUponParameters().setTunnelingEnabled(tunnelWanted()))
        }
        // Network wake mode keeps wake and Wi-Fi locks while playing; the player and media source
        // factory built above are attached here.
        return ExoPlayer.Builder(this, renderers).setTrackSelector(trackSelector)
            .setMediaSourceFactory(fac).setLoadControl(loadControl)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setDetachSurfaceTimeoutMs(8000)
            .build().apply {
            addListener(object : Player.Listener {
                // Maps player states to page events: buffer true or false, a one-time ready per
                // open, and end. READY also stamps firstReadyAt for checkBlank, and every change
                // refreshes the cache.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> emit("buffer", true)
                        Player.STATE_READY -> {
                            emit("buffer", false)
                            if (firstReadyAt == 0L) firstReadyAt = System.currentTimeMillis()
                            if (!readySent) {
                                readySent = true
                                emit("ready", null)
                            }
                        }
                        Player.STATE_ENDED -> emit("end", null)
                    }
                    updateCache()
                }
                // Playing changes refresh the cache at once and update the media session, in
                // addition to the ticker's refresh.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    updateCache()
                    updateMediaSession(isPlaying)
                }
                // The frame event is sent only for the first frame after an open or reopen,
                // because firstFrame is reset only there.
                override fun onRenderedFirstFrame() {
                    if (!firstFrame) emit("frame", null)
                    firstFrame = true
                }
                override fun onPlayerError(error: PlaybackException) {
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        // Hinter das Live-Fenster gefallen: zurück zur Live-Position und neu vorbereiten.
                        emit("stall", "Zu weit hinter dem Live-Bild – neu gestartet")
                        player.seekToDefaultPosition()
                        player.prepare()
                        return
                    }
                    // Audio codec failures get one retry without audio before anything is
                    // reported.
                    if (handleCodecError(error)) return
                    // Unerwartete Ausnahme im Loader (z. B. Parser-Absturz) gesondert melden.
                    if (error.cause is Loader.UnexpectedLoaderException) {
                        emit("error", "PARSER_CRASH" + formatInfo(error))
                        return
                    }
                    // Reported as errorCodeName plus formatInfo, for example
                    // "ERROR_CODE_DECODER_INIT_FAILED · H.264 · 1920x1080 · 25 fps · …".
                    emit("error", error.errorCodeName + formatInfo(error))
                }
                // Einmalig melden, wenn keine Video- bzw. Tonspur auf diesem Gerät dekodierbar ist.
                override fun onTracksChanged(tracks: Tracks) {
                    // novideo is sent when video groups exist but no track in any of them can be
                    // decoded, naming the first group's codec and size.
                    if (!videoWarned) {
                        val vlist = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                        if (vlist.isNotEmpty() && !vlist.any { g -> (0 until g.length).any { g.isTrackSupported(it) } }) {
                            videoWarned = true
                            val mime = vlist[0].getTrackFormat(0).sampleMimeType ?: ""
                            val f = vlist[0].getTrackFormat(0)
                            emit("novideo", codecName(mime) + if (f.height > 0) " ${f.width}×${f.height}" else "")
                        }
                    }
                    // Runs before the audio warning's early returns, so a pending language pick is
                    // not skipped once the warning has been sent.
                    if (langPickPending) pickPreferredAudio(tracks)
                    if (audioWarned) return
                    val list = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                    if (list.isEmpty()) return
                    val anyOk = list.any { g -> (0 until g.length).any { g.isTrackSupported(it) } }
                    if (anyOk) return
                    audioWarned = true
                    // Example: two AC-3 groups and one DTS group give "Dolby Digital, DTS".
                    val mimes = list.map { codecName(it.getTrackFormat(0).sampleMimeType ?: "") }.distinct().joinToString(", ")
                    emit("notice", "Der Ton ($mimes) wird auf diesem Gerät nicht unterstützt" +
                        if (ffmpegAvailable()) "." else " (FFmpeg-Ton fehlt in dieser Version).")
                }
            })
            addAnalyticsListener(object : AnalyticsListener {
                // Feeds netInfo and health with the latest estimate, in bits per second.
                override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                    lastBitrate = bitrateEstimate
                }
            })
        }
    }

    /**
     * Builds the view tree, the player, the VLC engine and the WebView, then starts background
     * jobs and the ticker. Bridge calls and callbacks that check uiReady stay inactive until both
     * webView and player are assigned here.
     */
    private fun buildUi() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Das Video darf bis in die Display-Aussparung reichen; die Web-Bereiche
        // beruecksichtigen sie ueber die Safe-Insets.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            runCatching {
                window.attributes = window.attributes.apply {
                    layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
        // Black background, so areas without video or page content show black.
        root = FrameLayout(this).apply { setBackgroundColor(0xff000000.toInt()) }

        httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("RalnetiaTV/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
        // The player exists before the WebView, but uiReady stays false until webView is assigned
        // below.
        player = createPlayer(httpFactory)

        // Starts hidden and unfocusable; placeVideo or parkVideo makes it visible, while key focus
        // stays with the page.
        playerView = PlayerView(this).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(0xff000000.toInt())
            setKeepContentOnPlayerReset(false)
            player = this@MainActivity.player
            visibility = View.GONE
            isFocusable = false
        }
        // Added with zero size; placeView later sets its real size and margins.
        root.addView(playerView, FrameLayout.LayoutParams(0, 0))

        // VLC-Backend; Ereignisse gehen ueber emit() an die Web-Schicht.
        vlc = VlcEngine(this) { n, v -> emit(n, v) }

        webView = WebView(this).apply {
            // Transparent, so the native video behind it shows through the page.
            setBackgroundColor(0x00000000)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowUniversalAccessFromFileURLs = true
            settings.allowFileAccessFromFileURLs = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.userAgentString = "RalnetiaTV/1.0 (Linux; Android ${Build.VERSION.RELEASE})"
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.textZoom = 100
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            isFocusable = true
            isFocusableInTouchMode = true
            // Renderer nicht als "unwichtig" herunterstufen lassen.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Errors, for example on WebView versions without this call, are ignored.
                runCatching { setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false) }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Sends an initial resize with fresh insets once the page has loaded.
                    fitToScreen()
                }

                // Renderer abgestuerzt oder vom System beendet. Im Hintergrund ohne Absturz
                // wird die Activity still neu aufgebaut; sonst wird gezaehlt, ein Bericht
                // abgelegt und ab dem dritten Mal innerhalb einer Minute die App beendet.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    // A background kill without a crash is rebuilt silently and is not counted.
                    if (!inFront && !detail.didCrash()) {
                        // Vollstaendig neu erzeugen statt neu zu laden.
                        runCatching { (view.parent as? ViewGroup)?.removeView(view) }
                        runCatching { view.destroy() }
                        handler.post { recreate() }
                        return true
                    }
                    val gp = getSharedPreferences("imptv_native", MODE_PRIVATE)
                    val now = System.currentTimeMillis()
                    // Example: a second loss 20 s after the first stores count 2, while a loss
                    // more than a minute after the previous one restarts at 1. At 3 the activity
                    // finishes instead of recreating.
                    val count = if (now - gp.getLong("renderGone", 0) < 60_000) gp.getInt("renderGoneCount", 0) + 1 else 1
                    gp.edit().putLong("renderGone", now).putInt("renderGoneCount", count).apply()
                    // A WebView whose renderer is gone cannot be used again, so it is removed and
                    // destroyed before the activity is rebuilt.
                    runCatching { (view.parent as? ViewGroup)?.removeView(view) }
                    runCatching { view.destroy() }
                    // saveCrashReport commits synchronously, so the report survives finish or
                    // recreate and is shown by the next onCreate within 30 minutes.
                    saveCrashReport(
                        (if (detail.didCrash()) "Oberfläche abgestürzt" else "Oberfläche wegen Speichermangel beendet") +
                        " (${count}x in 1 Min.)" +
                        "\nApp im Vordergrund: ${if (inFront) "ja" else "nein (im Hintergrund vom System freigegeben)"}" +
                        "\nWebView: ${webViewVersion()}"
                    )
                    handler.post {
                        if (count >= 3) finish() else recreate()
                    }
                    // Returning true tells the WebView that the loss was handled, so the app
                    // process is not killed.
                    return true
                }

                // Runs on a WebView worker thread, so the blocking network calls below do not
                // stall the UI. Returning null lets the WebView load the request itself.
                override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                    val uri = req.url
                    // Miniaturen ueber den lokalen Bruecken-Host.
                    if (uri.host == "thumbs.ralnetia.local") return thumbResponse(uri)
                    // Lokale Listen ueber den lokalen Bruecken-Host.
                    if (uri.host == "lists.ralnetia.local") return listResponse(uri)
                    // Anything that is not a provider API GET is loaded by the WebView as usual; a
                    // failing proxy also falls back to that.
                    if (!isProviderApi(req)) return null
                    return try { providerResponse(uri.toString()) } catch (_: Throwable) { null }
                }
            }
            webChromeClient = WebChromeClient()
            // The page reaches Bridge as window.AndroidBridge. Its methods run on the WebView's
            // bridge thread, which is why most of them post to the handler.
            addJavascriptInterface(Bridge(), "AndroidBridge")
        }
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        // Bei jeder Groessenaenderung des Layouts die Seite neu anpassen.
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) fitToScreen()
        }
        setContentView(root)
        hideSystemBars()
        // The interface is loaded from bundled assets.
        webView.loadUrl("file:///android_asset/www/index.html")
        // Thumbnail trimming and EPG loading start their own threads and do not delay the UI.
        trimThumbs()
        epgLoadSaved()
        watchNetwork()
        watchTv()
        // OpenVPN-Status an die Web-Schicht + Auto-Connect beim Start.
        RalnetiaOVpn.listener = { s, d ->
            handler.post { if (uiReady) webView.evaluateJavascript(
                "window.__androidOvpn && window.__androidOvpn(${JSONObject.quote(s)}, ${JSONObject.quote(d)})", null) }
        }
        // A failing VPN start is ignored, so it cannot stop the UI from coming up.
        runCatching { RalnetiaOVpn.startIfWanted(this) }
        // Geplante Aufnahmen neu einplanen.
        try { Recorder.armAll(this) } catch (_: Exception) {}
        // Benachrichtigungserlaubnis (Android 13+).
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            try {
                requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 7)
            } catch (_: Exception) {}
        }
        // Focus goes to the WebView so key events reach the page. The ticker is posted only now,
        // because it reads player and vlc.
        webView.requestFocus()
        handler.post(ticker)
    }

    /** WebView an die aktuelle Displaygroesse anpassen. */
    private fun fitToScreen() {
        // Runs 100 ms after the trigger. Insets are updated before the resize event, so the page's
        // resize handler reads the new values.
        handler.postDelayed({
            // Aussparungs-Abmasse zuerst aktualisieren, danach den Resize-Event ausloesen.
            updateSafeInsets()
            webView.evaluateJavascript("window.dispatchEvent(new Event('resize'))", null)
        }, 100)
    }

    /** Seitliche Safe-Insets der Display-Aussparung (in dp) fuer die Web-Schicht merken. */
    private fun updateSafeInsets() {
        try {
            if (android.os.Build.VERSION.SDK_INT < 28) return
            val cutout = webView.rootWindowInsets?.displayCutout
            val d = resources.displayMetrics.density
            // Example: a 96 px left inset at density 2.0 gives {"l":48,"r":0}.
            safeInsetsJson = "{\"l\":${((cutout?.safeInsetLeft ?: 0) / d).toInt()},\"r\":${((cutout?.safeInsetRight ?: 0) / d).toInt()}}"
        } catch (_: Throwable) {}
    }

    /**
     * Translates remote and keyboard keys into the page's key codes. Unmapped keys, and every key
     * before the UI exists, keep Android's default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!uiReady) return super.dispatchKeyEvent(event)
        // Lautstaerketasten: Geraetelautstaerke einstellen und an den WebView melden.
        if (handleVolumeKey(event)) return true
        val code = keyMap[event.keyCode] ?: return super.dispatchKeyEvent(event)
        // In Textfeldern Enter der Eingabe ueberlassen.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        if (imm.isAcceptingText && event.keyCode == KeyEvent.KEYCODE_ENTER)
            return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Only key down is forwarded as a press, with repeat set for held keys. Key up is
            // consumed too, and only Enter's release is reported.
            sendKey(code, event.repeatCount > 0)
        } else if (event.action == KeyEvent.ACTION_UP && code == 13) {
            // Enter zusaetzlich beim Loslassen melden.
            webView.evaluateJavascript("window.__androidKeyUp && window.__androidKeyUp(13)", null)
        }
        // Mapped keys are always consumed here, so Android never acts on them, for example Back
        // never closes the activity directly.
        return true
    }

    @Deprecated("Wird für ältere Geräte und die Zurück-Geste gebraucht")
    override fun onBackPressed() {
        if (!uiReady) { super.onBackPressed(); return }
        // Zurueck als Taste 10009 an die Web-Schicht.
        sendKey(10009)
    }

    /** Fernbedienungs-Lautstaerketasten -> Geraeteton (STREAM_MUSIC) + WebView-Balken. */
    private fun handleVolumeKey(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (code != KeyEvent.KEYCODE_VOLUME_UP &&
            code != KeyEvent.KEYCODE_VOLUME_DOWN &&
            code != KeyEvent.KEYCODE_VOLUME_MUTE) return false
        return runCatching {
            val am = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // On a fixed-volume device this returns false, so the key goes on to the system.
            if (am.isVolumeFixed) return@runCatching false
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (code) {
                    KeyEvent.KEYCODE_VOLUME_UP -> am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_RAISE, 0)
                    KeyEvent.KEYCODE_VOLUME_DOWN -> am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_LOWER, 0)
                    else -> if (event.repeatCount == 0) am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_TOGGLE_MUTE, 0)
                }
                // Example: volume 7 of 15 sends __androidVolume(7, 15, false). Mute is read
                // directly from API 23 on; before that, volume 0 counts as muted.
                val max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                val vol = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                val muted = if (android.os.Build.VERSION.SDK_INT >= 23) am.isStreamMute(android.media.AudioManager.STREAM_MUSIC) else vol == 0
                webView.evaluateJavascript("window.__androidVolume && window.__androidVolume($vol, $max, $muted)", null)
            }
            // Both down and up of a volume key are consumed; only down changes the volume.
            true
        }.getOrDefault(false)
    }

    /** Taste an die Web-Schicht melden, mit Zeitstempel und Abstand zur vorigen Taste (ms). */
    private fun sendKey(code: Int, repeat: Boolean = false) {
        if (!uiReady) return
        val now = System.currentTimeMillis()
        val last = lastKeyAt
        // Example: keys at 1000 ms and 1180 ms give gap 180 for the second one; the first key
        // after start has gap 0.
        val gap = if (last != 0L) now - last else 0L
        lastKeyAt = now
        webView.evaluateJavascript("window.__androidKey && window.__androidKey($code, $repeat, $now, $gap)", null)
    }

    /**
     * A chat-open request reaching the running activity opens the chat at once if the page is up;
     * otherwise it waits in openChatPending for takeOpenChat.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(ChatPush.EXTRA_OPEN_CHAT, false)) {
            intent.removeExtra(ChatPush.EXTRA_OPEN_CHAT)
            if (uiReady) webView.evaluateJavascript("window.__openChat ? window.__openChat() : 0", null)
            else openChatPending = true
        }
    }

    private fun chatPushOn() = getSharedPreferences("imptv_native", MODE_PRIVATE).getBoolean("chatPush", false)

    override fun onStart() {
        super.onStart()
        // inFront is set before the uiReady check, so onRenderProcessGone sees it even while the
        // crash dialog is open.
        inFront = true
        // Chat-Push: Sichtbarkeit der App melden, wenn eingeschaltet.
        if (chatPushOn()) ChatPush.visible(this, true)
        // System bars are hidden before the uiReady check, so this also happens while the crash
        // dialog is shown.
        hideSystemBars()
        if (!uiReady) return
        // Pairs with webView.onPause in onStop; the page is then told that it is visible again.
        webView.onResume()
        webView.evaluateJavascript("window.__androidLifecycle && window.__androidLifecycle('visible')", null)
        runCatching { multi?.resume() }
    }

    /** Speicherdruck an die Web-Schicht melden. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        runCatching { if (uiReady) webView.evaluateJavascript("window.__androidTrim && window.__androidTrim($level)", null) }
    }

    /**
     * Pauses both engines and multi-view while the activity is hidden. onStart resumes only the
     * WebView and multi-view, so main playback stays paused until the page acts.
     */
    override fun onStop() {
        inFront = false
        if (chatPushOn()) ChatPush.visible(this, false)
        if (!uiReady) { super.onStop(); return }
        webView.evaluateJavascript("window.__androidLifecycle && window.__androidLifecycle('hidden')", null)
        // ExoPlayer is paused even when VLC is active; pausing an idle player changes nothing.
        player.pause()
        if (useVlc) vlc.pause()
        runCatching { multi?.pause() }
        webView.onPause()
        super.onStop()
    }
    // Erster Zahlenwert unter einem der Schlüssel, sonst -1.
    private fun numberExtra(extras: Bundle?, vararg keys: String): Long {
        // Example: extras holding "position" = 93000 as an Int and no "extra_position" return
        // 93000. A String value is skipped, and a missing key gives -1.
        for (key in keys) {
            val v = try { extras?.get(key) } catch (ignored: Exception) { null }
            if (v is Number) return v.toLong()
        }
        return -1L
    }

    @Deprecated("Einfachster Weg, die Position vom externen Player zurückzubekommen")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RalnetiaOVpn.REQUEST) {
            // Ergebnis der VPN-Freigabe weiterreichen
            try { RalnetiaOVpn.onPermission(this, resultCode == RESULT_OK) } catch (ignored: Throwable) {}
            return
        }
        // Results arriving before the UI is built are dropped.
        if (requestCode != REQ_EXTERNAL || !uiReady) return

        val extras = data?.extras
        val position = numberExtra(extras, "extra_position", "position")
        val duration = numberExtra(extras, "extra_duration", "duration")
        val completed = data?.getStringExtra("end_by") == "playback_completion"
        webView.evaluateJavascript(
            "window.__androidExternal && window.__androidExternal($position, $duration, $completed)", null
        )
    }

    /**
     * Format: the first line is the meta JSON, and each further line is a channel id, a tab and
     * that channel's JSON array.
     */
    private val epgFile get() = File(filesDir, "epg.txt")

    /**
     * Reads the saved EPG on a background thread and swaps both fields in only at the end. Lines
     * without a tab, or starting with one, are skipped.
     */
    private fun epgLoadSaved() {
        Thread {
            try {
                val f = epgFile
                if (!f.exists()) return@Thread
                val map = HashMap<String, String>()
                var meta = "{}"
                var first = true
                f.bufferedReader().useLines { lines ->
                    for (ln in lines) {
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

    /**
     * metaJson is inserted unquoted, so callers pass a JSON object string; state is quoted.
     */
    internal fun emitEpg(state: String, metaJson: String) {
        handler.post {
            if (uiReady) webView.evaluateJavascript(
                "window.__androidEpg && window.__androidEpg(${JSONObject.quote(state)}, $metaJson)", null
            )
        }
    }

    // XMLTV-Zeit "JJJJMMTTHHMMSS" mit optionalem "±HHMM" -> Unix-Millisekunden UTC
    private fun xmltvTime(v: String?): Long {
        // Example: clock digits 200000 with suffix "+0100" give 19:00:00 UTC on the same day.
        // Missing or too short input, or unparsable digits, give 0, which the download treats as
        // unusable.
        if (v == null || v.length < 14) return 0L
        return try {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.clear()
            cal.set(
                v.substring(0, 4).toInt(), v.substring(4, 6).toInt() - 1,
                v.substring(6, 8).toInt(), v.substring(8, 10).toInt(),
                v.substring(10, 12).toInt(), v.substring(12, 14).toInt()
            )
            val base = cal.timeInMillis
            // The offset may be written with or without a colon; without an offset the time is
            // taken as UTC.
            val tz = Regex("([+-])(\\d{2}):?(\\d{2})").find(v.substring(14))
            if (tz != null) {
                val sign = if (tz.groupValues[1] == "-") -1 else 1
                val mins = tz.groupValues[2].toInt() * 60 + tz.groupValues[3].toInt()
                base - sign * mins * 60_000L
            } else base
        } catch (ignored: Throwable) { 0L }
    }

    // Lädt das XMLTV-Programm, behält die Sendungen der gewünschten Sender im Zeitfenster
    // und legt sie über eine temporäre Datei als epg.txt ab.
    private fun epgDownload(url: String, account: String, wantedChannels: Set<String>) {
        // Downloads and filters the XMLTV guide on a worker thread. A second request while one
        // runs is dropped without any event.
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
                    // These settings are applied to every connection in the loop, including
                    // redirect targets.
                    conn.instanceFollowRedirects = false
                    conn.connectTimeout = 20_000
                    conn.readTimeout = 90_000
                    conn.setRequestProperty("User-Agent", "RalnetiaTV/1.0 (Android)")
                    val rc = conn.responseCode
                    // Redirects are followed by hand, which also covers moves between HTTP and
                    // HTTPS. Once five hops are used up, a redirect status falls to the branch
                    // below and fails with its code.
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
                val counter = EpgCounterStream(this@MainActivity, conn.inputStream)
                counter.use { input ->
                    val xp = android.util.Xml.newPullParser()
                    xp.setInput(input, null)
                    var ch: String? = null; var s = 0L; var e = 0L
                    var title = ""; var desc = ""; var keep = false
                    // A streaming pull parse keeps memory bound to the kept programmes rather than
                    // to the size of the file.
                    var ev = xp.eventType
                    while (ev != XmlPullParser.END_DOCUMENT) {
                        when (ev) {
                            XmlPullParser.START_TAG -> when (xp.name) {
                                "programme" -> {
                                    ch = xp.getAttributeValue(null, "channel")
                                    s = xmltvTime(xp.getAttributeValue(null, "start"))
                                    e = xmltvTime(xp.getAttributeValue(null, "stop"))
                                    // Example: with keepFrom three hours ago, a programme that
                                    // ended two hours ago is kept and one that ended four hours
                                    // ago is dropped. An empty wanted set keeps every channel, and
                                    // a start of 0 from a bad time string is dropped.
                                    keep = ch != null && (wantedChannels.isEmpty() || wantedChannels.contains(ch))
                                            && e > keepFrom && s < keepTo && s > 0
                                    title = ""; desc = ""
                                }
                                "title" -> if (keep && title.isEmpty()) title = xp.nextText().trim()
                                "desc" -> if (keep && desc.isEmpty()) desc = xp.nextText().trim().take(400)
                            }
                            XmlPullParser.END_TAG -> if (xp.name == "programme") {
                                // Programmes without a title are dropped.
                                if (keep && title.isNotEmpty() && ch != null) {
                                    buckets.getOrPut(ch) { ArrayList() }.add(Prog(s, e, title, desc))
                                    total++
                                }
                                keep = false
                            }
                        }
                        ev = xp.next()
                    }
                }
                conn.disconnect()
                // An empty result is an error, so an existing saved EPG is not replaced by
                // nothing.
                if (total == 0) throw Exception("Anbieter liefert kein Programm")

                val map = HashMap<String, String>()
                for ((id, lst) in buckets) {
                    // epgNow and epgNowFull stop scanning at the first entry that starts after
                    // now, so the per-channel order set here matters.
                    if (lst.size > 1) lst.sortWith(EpgStartComparator())
                    val arr = JSONArray()
                    // Each entry is [start, stop, title, desc], the shape that epgNow, epgNowFull
                    // and epgSearchRun read by index.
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
                        // Ids containing a tab or newline would break the line format, so they are
                        // left out of the file while staying in the in-memory map.
                        if (id.contains('\t') || id.contains('\n')) continue
                        w.write(id); w.write("\t"); w.write(json); w.write("\n")
                    }
                }
                // Written to a temp file first, so a crash while writing leaves the old epg.txt
                // intact. If the rename fails, the old file is deleted and the rename tried once
                // more.
                if (!tmp.renameTo(epgFile)) { epgFile.delete(); tmp.renameTo(epgFile) }
                // The in-memory map switches only after the file has been written.
                epgMap = map; epgMeta = meta
                emitEpg("done", meta)
            } catch (e: Throwable) {
                // The message is the exception text, or its class name when there is none.
                emitEpg("error", JSONObject().put("message", e.message ?: e.javaClass.simpleName).toString())
            } finally { epgBusy = false }
        }.start()
    }

    /**
     * Reports update progress to window.__androidUpdate; state and msg are quoted, and pct is sent
     * as a number.
     */
    private fun emitUpdate(state: String, pct: Int, msg: String = "") {
        handler.post {
            webView.evaluateJavascript(
                "window.__androidUpdate && window.__androidUpdate(${JSONObject.quote(state)}, $pct, ${JSONObject.quote(msg)})",
                null
            )
        }
    }

    /**
     * From API 24 the internal cache is used and shared through FileProvider in installApk; before
     * that the external cache is used, with the internal one as fallback.
     */
    private fun updateDir(): File =
        File(if (Build.VERSION.SDK_INT >= 24) cacheDir else (getExternalCacheDir() ?: cacheDir), "updates")
                .apply { mkdirs() }

    /**
     * API 24 and later need a content URI from FileProvider with a read grant. Older versions pass
     * a file URI and make the file world-readable so the installer can open it.
     */
    private fun installApk(apk: File) {
        try {
            val uri = if (Build.VERSION.SDK_INT >= 24) {
                FileProvider.getUriForFile(this, "$packageName.updates", apk)
            } else {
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

    /**
     * Downloads on a worker thread and follows up to eight redirects by hand. Progress is reported
     * only when the percentage changes and only when Content-Length is known; the finished file
     * goes to installApk on the main thread.
     */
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
                                    // Example: 3 276 800 of 13 107 200 bytes gives 25.
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) { lastPct = pct; emitUpdate("progress", pct) }
                                }
                            }
                        }
                    }
                    c.disconnect()
                    // Files under 100 000 bytes count as incomplete, which also catches short
                    // error bodies sent with status 200.
                    if (done < 100_000L) throw Exception("Die Datei ist unvollständig")
                }
                handler.post { installApk(out) }
            } catch (e: Exception) {
                emitUpdate("error", 0, e.message ?: "Download fehlgeschlagen")
            }
        }.start()
    }

    /**
     * The previous handler is kept and still called. A second install is skipped, so handlers do
     * not stack when the activity is recreated.
     */
    private fun installCrashReporter() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is CrashCatcher) return
        Thread.setDefaultUncaughtExceptionHandler(CrashCatcher(applicationContext, previous))
    }

    /** Speichert den Absturzbericht unter zwei Schlüsseln: zum Anzeigen und zum Senden. */
    private fun saveCrashReport(shown: String) {
        // commit() writes synchronously, because finish or recreate follows right after.
        getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
            .putString("crashReport", shown).putLong("crashReportAt", System.currentTimeMillis())
            .putString("crashSend", shown).putLong("crashSendAt", System.currentTimeMillis())
            .commit()
    }

    /**
     * Example: a report saved 10 minutes ago is returned and one saved 45 minutes ago is
     * discarded. Either way it is removed, while the crashSend copy stays for pendingCrash.
     */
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
        // Stays "?" below API 26 or when no package is reported.
        var s = "?"
        runCatching {
            if (Build.VERSION.SDK_INT >= 26) {
                val pkg = WebView.getCurrentWebViewPackage()
                if (pkg != null) s = "${pkg.packageName} ${pkg.versionName}"
            }
        }
        return s
    }

    /**
     * The dialog can only be closed with its button, so buildUi runs after the user acknowledges
     * it. If the dialog cannot be shown, then runs at once.
     */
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
        // All handler work is cleared first, so neither the ticker nor a posted runnable touches
        // released objects. Each release below is wrapped separately, so one failure does not skip
        // the rest.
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
        // Regaining focus, for example after a dialog or another app, hides the bars again.
        if (hasFocus) hideSystemBars()
    }

    /**
     * Voll-immersiver Modus: Statusleiste und Navigationsleiste werden ausgeblendet.
     */
    private fun hideSystemBars() {
        runCatching {
            val decor = window.decorView
            // API 30 and later use the insets controller, with bars shown briefly by a swipe.
            // Older versions, a missing controller and any failure fall back to the immersive
            // sticky flags.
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

    /**
     * Takes a snapshot of playback state for non-blocking bridge reads; the ticker, the player
     * listener and most control calls invoke it. Under VLC it reads the engine and reports live as
     * never seekable.
     */
    private fun updateCache() {
        if (useVlc && ::vlc.isInitialized) {

            cachedPlaying = vlc.isPlaying(); cachedPosition = vlc.position()
            cachedDuration = vlc.duration(); cachedLiveSeekable = false
            trackBehind(vlc.playingNow(), (cachedPosition * 1000).toLong())
            return
        }
        val p = player
        // Playing means playback is wanted and the player is neither idle nor ended, so buffering
        // still counts as playing.
        cachedPlaying = p.playWhenReady && p.playbackState != Player.STATE_ENDED &&
                p.playbackState != Player.STATE_IDLE
        cachedPosition = p.currentPosition / 1000.0
        val d = p.duration
        // Example: a 2 700 000 ms VOD item gives 2700.0. Live items, and unset or non-positive
        // durations, give 0.
        cachedDuration = if (d == C.TIME_UNSET || d <= 0L) 0.0 else if (!p.isCurrentMediaItemLive) d / 1000.0 else 0.0
        cachedLiveSeekable = p.isCurrentMediaItemLive && p.isCurrentMediaItemSeekable
        // PTS is the position in µs minus the adjuster offset, converted to ms. For example,
        // position 5 000 ms with offset 2 000 000 µs gives 3000.0. The value is -1 while no offset
        // is known or the player is idle.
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
        // Buffering counts as running, so a stall makes the delay grow.
        trackBehind(running, p.currentPosition)
    }

    /**
     * Estimates how far playback has fallen behind: wall time since the baseline minus position
     * progress since then. Example: baseline at 100 s wall and position 50 000 ms, then at 110 s
     * wall and 57 000 ms, gives 10 000 − 7 000 = 3 000 ms behind.
     */
    private fun trackBehind(running: Boolean, posMs: Long) {
        val now = SystemClock.elapsedRealtime()
        // Position springt zurück → Verzögerung zurücksetzen
        if (behindWall != 0L && posMs < behindPos - 1000) behindWall = 0L
        if (behindWall == 0L) {
            cachedBehind = 0L
            // The baseline is taken only while running with a positive position; until then the
            // delay stays 0.
            if (running && posMs > 0L) { behindWall = now; behindPos = posMs }
        } else {
            // A negative result, from playback running faster than real time, is clamped to 0.
            cachedBehind = (now - behindWall - (posMs - behindPos)).coerceAtLeast(0L)
        }
    }

    /**
     * Only GETs over http or https to one of four provider script paths are proxied; the path
     * match ignores case.
     */
    private fun isProviderApi(request: WebResourceRequest): Boolean {
        if (request.method != "GET") return false
        val url = request.url
        if (url.scheme != "http" && url.scheme != "https") return false
        val path = (url.path ?: "").lowercase()
        return path.endsWith("/player_api.php") || path.endsWith("/get.php") ||
               path.endsWith("/xmltv.php") || path.endsWith("/panel_api.php")
    }

    /** Leitet einen Aufruf an einen Provider weiter. Probiert der Reihe nach die Identitäten aus
     *  [apiAgents] (bei HTTP 403 die nächste), liest Inhaltstyp und Zeichensatz aus dem Header
     *  und merkt sich eine funktionierende Identität je Host. */
    private fun providerResponse(url: String): WebResourceResponse? {
        // A URL without a host is not proxied.
        val host = Uri.parse(url).host ?: return null
        val store = getSharedPreferences("api_agents", MODE_PRIVATE)
        val learned = store.getString(host, null)
        // A learned agent for this host is tried first, followed by the remaining agents in their
        // default order.
        val agents = if (learned != null) listOf(learned) + (apiAgents.filter { it != learned } )
                     else apiAgents
        for ((i, ua) in agents.withIndex()) {
            // A connection failure returns null at once without trying other agents, and the
            // WebView then loads the URL itself.
            val (status, conn) = providerFetch(url, ua) ?: return null
            // 403: die nächste Identität probieren, solange noch eine übrig ist
            if (status == 403 && i < agents.size - 1) {
                try { conn.errorStream?.close() } catch (_: Throwable) { }
                conn.disconnect()
                continue
            }
            // Erfolg: Identität für diesen Host merken.
            if (status in 200..299) {
                if (ua != learned) store.edit().putString(host, ua).apply()
                // Once a non-default agent has worked, ExoPlayer's HTTP factory switches to it
                // too, so streams requested afterwards go out with the same identity.
                if (ua != apiAgents[0]) try { httpFactory.setUserAgent(ua) } catch (_: Throwable) { }
            }
            // Example: "text/html; charset=ISO-8859-1" gives type text/html and encoding
            // ISO-8859-1; with no header the result is application/json in utf-8.
            val ctype = (conn.contentType ?: "application/json").substringBefore(';').trim()
                .ifEmpty { "application/json" }
            val enc = Regex("charset=([^;]+)", RegexOption.IGNORE_CASE)
                .find(conn.contentType ?: "")?.groupValues?.get(1)?.trim() ?: "utf-8"
            val stream: InputStream? = try {
                if (status >= 400) conn.errorStream else conn.inputStream
            } catch (_: Throwable) { conn.errorStream }
            val reason = conn.responseMessage?.takeIf { it.isNotBlank() } ?: if (status in 200..299) "OK" else "Error"
            // Status codes that WebResourceResponse rejects (3xx, and anything outside 100..599)
            // become 502. The CORS and no-store headers let the page read the body.
            return WebResourceResponse(ctype, enc, if (status in 300..399 || status < 100 || status > 599) 502 else status,
                reason, mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
                stream ?: ByteArrayInputStream(ByteArray(0)))
        }
        return null
    }

    /** Klartext-Rücksendung für Fehlermeldungen. */
    private fun plainResponse(code: Int, text: String): WebResourceResponse {
        val reason = if (code in 200..299) "OK" else "Error"
        return WebResourceResponse("text/plain", "utf-8", code, reason,
            mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"),
            ByteArrayInputStream(text.toByteArray()))
    }

    /** Lädt eine Liste vom Provider und bildet sie je nach KIND (Standard: live) über [ListMapper]
     *  als NDJSON ab; unter /raw wird die Antwort unverändert weitergereicht. */
    private fun listResponse(uri: Uri): WebResourceResponse {
        // Serves the local list host: the provider URL comes in the u parameter, and a missing one
        // gives 400.
        val target = uri.getQueryParameter("u") ?: return plainResponse(400, "Adresse fehlt")
        // /raw: nur http(s) zulassen und die Antwort ohne Umsetzung weiterreichen.
        if (uri.path == "/raw") {
            // Only http and https targets are fetched; an unreachable target gives 502 with a
            // readable message.
            return if ((android.net.Uri.parse(target).scheme ?: "") in listOf("http", "https"))
                runCatching { providerResponse(target) }.getOrNull()
                    ?: plainResponse(502, "Die Liste ist nicht erreichbar. Prüfe den Link und die Internetverbindung.")
            else plainResponse(400, "Ungültige Adresse")
        }
        val kind = uri.getQueryParameter("kind") ?: "live"
        val resp = runCatching { providerResponse(target) }.getOrNull()
            ?: return plainResponse(502, "Der Server ist nicht erreichbar. Prüfe die Adresse und die Internetverbindung.")
        // A response without data gives 599 with an empty body.
        val stream = resp.data ?: return plainResponse(599, "")
        // Provider errors pass through unchanged instead of being mapped.
        if (resp.statusCode !in 200..299) return resp
        // ListMapper turns the body into NDJSON for the given kind, using the provider's charset;
        // any mapping failure gives 599.
        val mapped = try {
            ByteArrayInputStream(ListMapper.map(stream, resp.encoding ?: "utf-8", kind)).let { ndjson ->
                WebResourceResponse("application/x-ndjson", "utf-8", 200, "OK",
                    mapOf("Access-Control-Allow-Origin" to "*", "Cache-Control" to "no-store"), ndjson)
            }
        } catch (_: Throwable) { plainResponse(599, "") }
        // The provider stream is closed after mapping, whether or not mapping succeeded.
        runCatching { stream.close() }
        return mapped
    }

    /**
     * Example: "Straße Café" folds to "strasse cafe".
     */
    private fun foldText(s: String): String =
        Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(marks, "")
            .replace("ß", "ss")

    /**
     * Whole-word search: a match counts only if the characters around it are not letters or
     * digits. Example: "tor" is found in "das tor fällt" but not in "tornado" or "motor".
     */
    private fun hasWord(text: String, w: String): Boolean {
        var i = text.indexOf(w)
        while (i >= 0) {
            val before = if (i > 0) text[i - 1] else ' '
            val after = if (i + w.length < text.length) text[i + w.length] else ' '
            if (!before.isLetterOrDigit() && !after.isLetterOrDigit()) return true
            i = text.indexOf(w, i + 1)
        }
        return false
    }

    /** EPG-Programmsuche in einem Durchlauf über alle Sender: prüft nur Programme, deren Sendezeit
     *  grob zu einer der Anfragen passt, und schreibt je Anfrage bis zu vier Treffer (je Sender einer)
     *  nach [out]. */
    private fun epgSearchRun(map: Map<String, String>, query: String, out: JSONObject) {
        // The query is a JSON array of objects with k (result key), w (words) and t (time in ms).
        val arr = JSONArray(query)
        val queries = ArrayList<EpgQuery>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val wa = o.getJSONArray("w")
            // Words shorter than three characters are dropped, and a query left without words is
            // ignored.
            val words = (0 until wa.length()).map { wa.getString(it) }.filter { it.length >= 3 }
            if (words.isNotEmpty()) queries.add(EpgQuery(o.getString("k"), words, o.getLong("t")))
        }
        if (queries.isEmpty()) return
        val allWords = queries.flatMap { it.words }.toSet()
        // Zeitfenster: drei Stunden vor der frühesten bis drei Stunden nach der spätesten Anfrage
        val from = queries.minOf { it.t } - 10800000L
        val to = queries.maxOf { it.t } + 10800000L
        for ((id, raw) in map) {
            // Schneller Vorfilter auf dem ganzen Sendertext
            if (allWords.none { foldText(raw).contains(it) }) continue
            val progs = try { JSONArray(raw) } catch (_: Throwable) { continue }
            for (i in 0 until progs.length()) {
                val p = progs.optJSONArray(i) ?: continue
                val start = p.optLong(0)
                val stop = p.optLong(1)
                // Programmes entirely outside the joint window are skipped before any text is
                // folded.
                if (stop < from || start > to) continue
                val title = p.optString(2)
                val titleF = foldText(title)
                val descF = foldText(p.optString(3))
                for (q in queries) {
                    // A programme fits a query if it starts within 45 minutes of the query time,
                    // or if it starts no later than 10 minutes after it and runs until at least 30
                    // minutes after it. Example: a query at 20:00 accepts a 20:40 start and a
                    // 19:00–20:45 show, but not a 19:00–20:15 show.
                    if (Math.abs(start - q.t) > 2700000L && (start > q.t + 600000L || stop < q.t + 1800000L)) continue
                    // Treffer im Titel zählen doppelt
                    var score = 0
                    for (w in q.words) {
                        if (hasWord(titleF, w)) score += 2 else if (hasWord(descF, w)) score++
                    }
                    // Example: words ["tatort", "krimi"] with tatort in the title and krimi only
                    // in the description score 2 + 1 = 3.
                    if (score != 0) {
                        q.hits.add(longArrayOf(score.toLong(), start, stop, Math.abs(start - q.t)))
                        q.titles.add(title)
                        q.ids.add(id)
                    }
                }
            }
        }
        for (q in queries) {
            if (q.hits.isEmpty()) continue
            // Best score first, with ties broken by the start nearest to the query time. Only the
            // best programme per channel is kept, for up to four channels.
            val order = q.hits.indices.sortedWith(compareBy<Int>({ -q.hits[it][0] }, { q.hits[it][3] }))
            val best = JSONArray()
            val seen = HashSet<String>()
            for (idx in order) {
                if (!seen.add(q.ids[idx])) continue
                best.put(JSONArray().put(q.ids[idx]).put(q.hits[idx][0]).put(q.hits[idx][1])
                    .put(q.hits[idx][2]).put(q.titles[idx]))
                if (best.length() >= 4) break
            }
            // Queries without hits get no key in the result.
            out.put(q.key, best)
        }
    }

    /** Öffnet die Verbindung und folgt Weiterleitungen selbst (höchstens fünf). */
    private fun providerFetch(address: String, agent: String): Pair<Int, HttpURLConnection>? {
        // Returns the status with the open connection, which the caller must close. Headers are
        // set again on each hop.
        var url = URL(address)
        var hops = 0
        while (true) {
            val conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.setRequestProperty("User-Agent", agent)
            conn.setRequestProperty("Accept", "*/*")
            conn.setRequestProperty("Connection", "keep-alive")
            // A failing request, for example with no connection, closes the connection and returns
            // null.
            val code = try { conn.responseCode } catch (_: Throwable) { conn.disconnect(); return null }
            // After five hops even a redirect status is returned, and providerResponse turns it
            // into 502.
            if (code !in 300..399 || hops >= 5) return Pair(code, conn)
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // A redirect without a Location header ends the fetch with null.
            if (location.isNullOrBlank()) return null
            url = URL(url, location)
            hops++
        }
    }

    // ---- Thumbnails: Proxy mit Festplatten-Cache ----
    private fun thumbResponse(uri: Uri): WebResourceResponse {
        // Serves the local thumbnail host: downloads the image in u, scales it to width w and
        // caches it on disk.
        val u = uri.getQueryParameter("u")
        val w = uri.getQueryParameter("w")?.toIntOrNull() ?: 260
        // The requested width defaults to 260 and is clamped to 80..1280.
        val w1 = w.coerceIn(80, 1280)
        val png = uri.getQueryParameter("f") == "png"
        if (u.isNullOrBlank()) return notFound()
        // The cache key is built from the URL's hash, its length and the width, for example
        // "<hash>_<len>_260.jpg". PNG and JPEG of the same source are cached apart.
        val key = (Integer.toHexString(u.hashCode()) + "_" + Integer.toHexString(u.length) + "_" + w1) + if (png) ".png" else ".jpg"
        val cached = File(thumbDir, key)
        try {
            // Empty files count as missing, so a broken write is tried again.
            if (!cached.exists() || cached.length() == 0L) {
                // Grob per inSampleSize dekodieren und danach auf die Ziel-Breite skalieren.
                val bytes = downloadBytes(u) ?: return notFound()
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                if (opt.outWidth <= 0) return notFound()
                var sample = 1
                // Picks the largest power-of-two subsample that keeps the width at or above the
                // target. Example: 2000 px wide for target 260 gives sample 4 and decodes at 500
                // px, because 2000/8 = 250 would be too small.
                while (opt.outWidth / (sample * 2) >= w1) sample *= 2
                val opt2 = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // PNG keeps alpha with ARGB_8888, while JPEG output decodes as RGB_565, which
                    // takes half the memory per pixel.
                    inPreferredConfig = if (png) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
                }
                val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt2) ?: return notFound()
                // Only bitmaps more than 25 % wider than the target are scaled. For example, 500
                // px for target 260 scales to 260 px, while 300 px stays as it is.
                val out = if (raw.width > w1 * 5 / 4) {
                    val h = (raw.height.toLong() * w1 / raw.width).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(raw, w1, h, true)
                } else raw
                // A temp name per thread keeps concurrent requests for the same thumbnail from
                // writing one file; the rename then puts a finished file in place.
                val tmp = File(thumbDir, key + ".tmp" + Thread.currentThread().id)
                tmp.outputStream().use {
                    if (png) out.compress(Bitmap.CompressFormat.PNG, 100, it)
                    else out.compress(Bitmap.CompressFormat.JPEG, 82, it)
                }
                if (out !== raw) out.recycle()
                raw.recycle()
                // If the rename fails, the temp file is removed; the check below then serves a
                // file that another thread placed, or returns 404.
                if (!tmp.renameTo(cached)) tmp.delete()
            }
            if (!cached.exists()) return notFound()
            // The WebView may keep served thumbnails for 30 days.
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

    /**
     * Empty 404 with a CORS header, returned by every failing path of thumbResponse.
     */
    private fun notFound(): WebResourceResponse {
        return WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            mapOf("Access-Control-Allow-Origin" to "*"),
            ByteArrayInputStream(ByteArray(0)))
    }

    // Redirects werden manuell verfolgt (hoechstens 5 Versuche).
    private fun downloadBytes(start: String): ByteArray? {
        // Makes up to five requests: each redirect resolves Location against the current URL and
        // continues, and a fifth redirect ends with null. A body announced as larger than 15 000
        // 000 bytes is refused, while an unknown length is read in full.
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
                    loc = URL(URL(loc), next).toString()
                    conn.disconnect()
                    // Continues with the next round of repeat; the finally block still closes this
                    // connection.
                    return@repeat
                }
                if (code !in 200..299) return null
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
                // Files are deleted in the comparator's order until the total is at most 90 MB,
                // three quarters of the limit.
                for (f in files.sortedWith(TrimThumbsComparator())) {
                    if (total <= limit * 3 / 4) break
                    total -= f.length()
                    f.delete()
                }
            } catch (_: Exception) {}
        }.start()
    }

    /**
     * Posts one player event to window.__androidPlayerEvent. Booleans and numbers go unquoted,
     * other values as quoted JSON strings, and null as null. Example: emit("time", 12.5) runs
     * __androidPlayerEvent('time', 12.5).
     */
    private fun emit(event: String, data: Any?) {
        val json = when (data) {
            null -> "null"
            is Boolean, is Number -> data.toString()
            else -> JSONObject.quote(data.toString())
        }
        handler.post {
            webView.evaluateJavascript(
                "window.__androidPlayerEvent && window.__androidPlayerEvent('$event', $json)", null)
        }
    }

    /**
     * Handles an audio failure by disabling audio tracks and preparing again, once per open. An
     * error counts as audio when the failing renderer's format is audio or its code is an audio
     * track init or write failure; any other error returns false for normal reporting.
     */
    private fun handleCodecError(error: PlaybackException): Boolean {
        val code = error.errorCode
        val renderErr = error as? ExoPlaybackException
        val isRender = renderErr != null && renderErr.type == ExoPlaybackException.TYPE_RENDERER
        // rendererFormat is known only for renderer errors; otherwise the codec shows as unknown
        // in the notice.
        val mime = if (isRender) renderErr.rendererFormat?.sampleMimeType ?: "" else ""
        val isAudio = mime.startsWith("audio/") ||
            code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
            code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
        if (!isAudio || audioOffRetry) return false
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
        // Only renderer errors carry a format.
        val renderErr = error as? ExoPlaybackException
        val format = if (renderErr != null && renderErr.type == ExoPlaybackException.TYPE_RENDERER)
            renderErr.rendererFormat else null
        val parts = mutableListOf<String>()
        if (format != null) {
            parts.add(codecName(format.sampleMimeType ?: ""))
            if (format.width > 0) parts.add(format.width.toString() + "x" + format.height.toString())
            if (format.frameRate > 0f) parts.add(format.frameRate.toInt().toString() + " fps")
        }
        // Ursache bevorzugt aus cause, sonst aus der Meldung des Fehlers selbst.
        val cause = error.cause
        val detail = (cause?.message ?: error.message ?: "").take(120)
        if (detail.isNotBlank()) parts.add(detail)
        val frames = crashFrames(error)
        if (frames.isNotBlank()) parts.add("bei " + frames)
        // Example: an H.264 1920x1080 25 fps renderer error with cause "init failed" gives " ·
        // H.264 · 1920x1080 · 25 fps · init failed".
        return if (parts.isNotEmpty()) " · " + parts.joinToString(" · ") else ""
    }

    // Liefert bei Loader-/Laufzeit-Fehlern die ersten vier Frames der innersten Ursache.
    private fun crashFrames(error: PlaybackException): String {
        // Only loader or runtime causes get frames; other errors give an empty string.
        var cause: Throwable? = error.cause
        if (cause is Loader.UnexpectedLoaderException || cause is RuntimeException) {
            var c = cause
            // Walks to the innermost cause; the identity check stops at a cause that refers to
            // itself.
            while (c?.cause != null && c.cause !== c) c = c.cause
            val st = c?.stackTrace ?: return ""
            // Example: the frames come out as "A.b:10 < C.d:20 < …", with the simple class name,
            // the method and the line.
            return st.take(4).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        }
        return ""
    }

    /**
     * Order matters: "eac3" must be tested before "ac3", which it contains. Unknown types fall
     * back to the part after the slash in upper case, for example "audio/mp4a-latm" gives
     * "MP4A-LATM".
     */
    private fun codecName(mime: String): String = when {
        mime.contains("hevc") || mime.contains("h265") -> "HEVC/H.265"
        mime.contains("avc") -> "H.264"
        mime.contains("mpeg2") -> "MPEG-2"
        mime.contains("av01") -> "AV1"
        mime.contains("vp9") -> "VP9"
        mime.contains("eac3") -> "Dolby Digital Plus"
        mime.contains("ac3") -> "Dolby Digital"
        mime.contains("ac4") -> "Dolby AC-4"
        mime.contains("true-hd") || mime.contains("truehd") -> "Dolby TrueHD"
        mime.contains("dts") -> "DTS"
        mime.contains("mpeg-l2") -> "MP2"
        mime.contains("opus") -> "Opus"
        mime.isEmpty() -> "unbekannt"
        else -> mime.substringAfter('/').uppercase()
    }

    private fun placeVideo(x: Double, y: Double, w: Double, h: Double) {
        placeView(playerView, x, y, w, h)
    }
    /**
     * Keeps the player view attached and visible as a 1×1 px view just off-screen rather than
     * hiding it.
     */
    private fun parkVideo() {
        playerView.layoutParams = FrameLayout.LayoutParams(1, 1).apply { leftMargin = -4; topMargin = -4 }
        playerView.visibility = View.VISIBLE
    }

    // ---- Hilfe: Video-Frame per PixelCopy abgreifen ----

    private fun findVideoSurface(view: View): SurfaceView? {
        // Depth-first search for the first shown SurfaceView larger than 1×1 px with a valid
        // surface. The WebView's subtree, and any hidden subtree, are skipped.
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
    internal fun frameDone(b64: String) {
        // Cleared before the uiReady check, so a later grab is never left blocked.
        frameBusy = false
        if (!uiReady) return
        webView.evaluateJavascript(
            "window.__helpFrame && window.__helpFrame(" + JSONObject.quote(b64) + ")", null)
    }

    // Kopiert den aktuellen Video-Frame per PixelCopy in eine Bitmap (hoechstens 960 px breit).
    private fun grabVideoFrame(maxW: Int, quality: Int) {
        if (frameBusy) return
        // PixelCopy from a SurfaceView needs API 24.
        if (Build.VERSION.SDK_INT < 24) { frameDone(""); return }
        val sv = try { findVideoSurface(root) } catch (_: Throwable) { null }
        if (sv == null) { frameDone(""); return }
        val w = maxW.coerceIn(80, 960)
        // Seitenverhaeltnis der Surface bewahren.
        val outW = Math.min(w, sv.width)
        // Example: a 1920×1080 surface with maxW 480 gives a 480×270 bitmap.
        val outH = (outW.toLong() * sv.height / sv.width).toInt().coerceAtLeast(1)
        val bmp = try { Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888) } catch (_: Throwable) { frameDone(""); return }
        frameBusy = true
        try {
            // onFrameCopied receives the bitmap, quality, this activity and the copy result on the
            // main handler. frameBusy stays set until frameDone is called.
            PixelCopy.request(sv, bmp, { result -> onFrameCopied(bmp, quality, this@MainActivity, result) }, handler)
        } catch (_: Throwable) { frameBusy = false; bmp.recycle(); frameDone("") }
    }

    /**
     * ok, mean/sd der Luma-Werte, diff = mittl. Pixeldifferenz zur
     * vorherigen Probe (-1 ohne Vorgänger) — und err (PixelCopy-Fehlercode).
     */
    private fun probeDone(json: String) {
        // The JSON is inserted unquoted, so it must be an object string.
        probeBusy = false
        if (uiReady) webView.evaluateJavascript("window.__videoProbe && window.__videoProbe($json)", null)
    }

    /**
     * Copies the video surface into a 32×18 bitmap and reports brightness statistics and the
     * change since the previous probe. A probe still busy after 4 s can be overridden.
     */
    private fun probeVideo() {
        if (probeBusy && System.currentTimeMillis() - probeAt < 4000) return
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
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            probeDone("{\"ok\":false}"); return
        }
        probeBusy = true
        probeAt = System.currentTimeMillis()
        try {
            PixelCopy.request(sv, bmp, { res ->
                if (res != PixelCopy.SUCCESS) {
                    bmp.recycle(); probeDone("{\"ok\":false,\"err\":$res}"); return@request
                }
                val json = try {
                    val px = IntArray(32 * 18)
                    bmp.getPixels(px, 0, 32, 0, 0, 32, 18)
                    var sum = 0L
                    val luma = IntArray(px.size)
                    for (i in px.indices) {
                        val c = px[i]
                        // Luma uses Rec. 601 weights in thousandths. For example, white gives 255
                        // and pure red (255, 0, 0) gives 76.
                        luma[i] = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
                        sum += luma[i]
                    }
                    val mean = sum.toDouble() / luma.size
                    var ss = 0.0
                    for (i in luma.indices) {
                        val d = luma[i] - mean
                        ss += d * d
                    }
                    // An sd of 0 means every sampled pixel has the same luma; a diff of 0 means
                    // the sample did not change since the previous probe.
                    val sd = Math.sqrt(ss / luma.size)
                    val prev = probePrev
                    // -1 when there is no previous probe or its size differs.
                    val diff = if (prev != null && prev.size == luma.size) {
                        var dsum = 0L
                        for (i in luma.indices) dsum += kotlin.math.abs(luma[i] - prev[i])
                        dsum.toDouble() / luma.size
                    } else -1.0
                    probePrev = luma
                    // Locale.US keeps the decimal separator a dot, as JSON requires.
                    String.format(Locale.US, "{\"ok\":true,\"mean\":%.1f,\"sd\":%.1f,\"diff\":%.2f}", mean, sd, diff)
                } catch (_: Throwable) {
                    "{\"ok\":false}"
                }
                bmp.recycle()
                probeDone(json)
            }, handler)
        } catch (_: Throwable) {
            bmp.recycle(); probeDone("{\"ok\":false}")
        }
    }

    /**
     * Converts fractions of the root size into pixel margins and size. Example: root 1920×1080
     * with rect (0.5, 0.25, 0.5, 0.5) gives a 960×540 view at left 960 and top 270. Before layout,
     * the display size is used instead.
     */
    private fun placeView(v: View, x: Double, y: Double, w: Double, h: Double) {
        val sw = root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val sh = root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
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
        // Label first, then the German display name of the language, then the fallback; "und"
        // counts as unknown. Example: language "fr" without a label gives "Französisch".
        format.label?.takeIf { it.isNotBlank() }?.let { return it }
        val lang = format.language
        if (!lang.isNullOrBlank() && lang != "und") {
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
        when (f.channelCount) {
            1 -> parts.add("Mono")
            2 -> parts.add("Stereo")
            // Only 1, 2, 6 and 8 channels get a name. Example: E-AC-3 with 6 channels and the
            // video-description role gives "Dolby Digital Plus · 5.1 · Hörfilm".
            6 -> parts.add("5.1")
            8 -> parts.add("7.1")
        }
        if ((f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) parts.add("Nur fremdsprachige Stellen")
        if ((f.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) parts.add("Hörfilm")
        if ((f.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) parts.add("Für Hörgeschädigte")
        return parts.joinToString(" · ")
    }

    /**
     * Supported groups of one type in the player's order. The indices used by the bridge's track
     * calls refer to this list.
     */
    private fun groups(type: Int): List<Tracks.Group> =
        player.currentTracks.groups.filter { it.type == type && it.isSupported }

    /**
     * Overrides the type with the group's first track and enables the type again, which also
     * undoes a disabled subtitle or audio setting.
     */
    private fun select(group: Tracks.Group) {
        val params = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(group.type, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
        player.trackSelectionParameters = params
    }

    // --- Führt Block auf dem Main-Thread aus (für @JavascriptInterface-Aufrufe vom WebView-Thread) ---
    private fun <T> onMain(block: () -> T): T {
        // Already on the main thread: the block runs directly, because waiting there for a posted
        // task would deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = java.util.concurrent.FutureTask(java.util.concurrent.Callable { block() })
        handler.post(task)
        // Waits up to 3 s. A timeout, or an exception inside block, surfaces as an exception from
        // get.
        return task.get(3, java.util.concurrent.TimeUnit.SECONDS)
    }


    // === JavaScript-Brücke für das WebView ===
    inner class Bridge {
        @JavascriptInterface fun chatPush(cfg: String) {
            // Zuerst persistieren, dann konfigurieren bzw. den Dienst anstoßen.
            runCatching {
                val obj = org.json.JSONObject(cfg)
                // on defaults to true when the key is missing.
                val on = obj.optBoolean("on", true)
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
         * Read-and-clear: returns true at most once per pending request.
         */
        @JavascriptInterface fun takeOpenChat(): Boolean = openChatPending.also { openChatPending = false }
        // Crash-Report: noch nicht gesendeten Crash lesen bzw. nach dem Senden löschen.
        @JavascriptInterface fun pendingCrash(): String {
            val sp = getSharedPreferences("imptv_native", Context.MODE_PRIVATE)
            // Empty string when no report is waiting to be sent.
            val t = sp.getString("crashSend", null) ?: return ""
            return JSONObject()
                .put("text", t)
                .put("at", sp.getLong("crashSendAt", 0L))
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("webview", webViewVersion())
                .toString()
        }
        /**
         * Only the send copy is removed; takeCrashReport handles the display copy.
         */
        @JavascriptInterface fun clearPendingCrash() {
            getSharedPreferences("imptv_native", Context.MODE_PRIVATE).edit().remove("crashSend").remove("crashSendAt").apply()
        }
        // Cache leeren: Thumbnails, Update-Pakete, EPG-Cache, WebView-Cache.
        // Liefert die freigegebenen Bytes.
        @JavascriptInterface
        fun clearCache(): String {
            var freed = 0L
            // Recursive: subdirectories are emptied before they are deleted, and each entry's
            // length is added to freed before deletion.
            fun wipe(d: File?) { d?.listFiles()?.forEach { f -> if (f.isDirectory) wipe(f); freed += f.length(); f.delete() } }
            runCatching { wipe(thumbDir) }
            runCatching { wipe(File(cacheDir, "updates")) }
            runCatching { externalCacheDir?.let { wipe(File(it, "updates")) } }
            // The EPG is dropped in memory too, so lookups return nothing until the next sync.
            runCatching { val ef = epgFile; if (ef.exists()) { freed += ef.length(); ef.delete() }; epgMap = HashMap(); epgMeta = "{}" }
            // WebView-Cache auf dem Main-Thread leeren, nur solange die UI bereit ist.
            handler.post { runCatching { if (uiReady) webView.clearCache(true) } }
            // The byte count is returned as a string.
            return freed.toString()
        }
        // --- OpenVPN ---
        @JavascriptInterface fun ovpnAvailable(): Boolean = RalnetiaOVpn.available()

        // Safe-area-Insets als JSON.
        @JavascriptInterface fun safeInsets(): String? = safeInsetsJson
        @JavascriptInterface fun ovpnLog(): String = runCatching { RalnetiaOVpn.log() }.getOrDefault("")
        /**
         * server comes from the first "remote" line of the stored config; for example "remote
         * host1 1194" gives "host1". Any failure returns "{}".
         */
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
         * Posted to the main thread; errors are swallowed.
         */
        @JavascriptInterface fun ovpnSetProfile(conf: String, user: String, pass: String) { handler.post { runCatching { RalnetiaOVpn.setProfile(this@MainActivity, conf, user, pass) } } }
        @JavascriptInterface fun ovpnConnect(on: Boolean) { handler.post { runCatching { if (on) RalnetiaOVpn.connect(this@MainActivity) else RalnetiaOVpn.disconnect(this@MainActivity) } } }
        @JavascriptInterface fun ovpnSetAutoStart(on: Boolean) { runCatching { RalnetiaOVpn.setAutoStart(this@MainActivity, on) } }

        // --- Geräteinfo ---
        @JavascriptInterface fun deviceName(): String =
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}" +
            (if (ffmpegAvailable()) " · FFmpeg-Ton" else " · ohne FFmpeg") +
            (if (RalnetiaOVpn.available()) " · OpenVPN" else "")

        /**
         * Meta JSON plus busy and the number of loaded channels; "{}" if the meta does not parse.
         */
        @JavascriptInterface
        fun epgInfo(): String = runCatching { org.json.JSONObject(epgMeta).put("busy", epgBusy).put("loaded", epgMap.size).toString() }.getOrDefault("{}")

        /**
         * Non-numeric input resets the offset to 0; numeric values are clamped to ±34 560 000 000
         * ms.
         */
        @JavascriptInterface
        fun setClockOffset(ms: String) { clockOff = ms.toLongOrNull()?.coerceIn(-34_560_000_000L, 34_560_000_000L) ?: 0L }

        // Globale EPG-Zeit-Feinkorrektur (± bis 3 Std.).
        @JavascriptInterface
        fun setEpgShift(ms: String) { epgShift = (ms.toLongOrNull() ?: 0L).coerceIn(-3L * 3600_000L, 3L * 3600_000L) }


        /**
         * Raw JSON array string for one channel, or empty when unknown.
         */
        @android.webkit.JavascriptInterface
        fun epgFor(id: String): String = epgMap[id] ?: ""
        @android.webkit.JavascriptInterface
        /** Titles of the programs CURRENTLY AIRING: channel id - title. */
        fun epgNow(ids: String): String {
            val out = JSONObject()
            try {
                // now is the device time plus the clock offset minus the EPG shift. For example, a
                // shift of +600 000 ms looks up programmes as if it were 10 minutes earlier.
                val now = System.currentTimeMillis() + clockOff - epgShift
                val arr = JSONArray(ids)
                val map = epgMap
                for (i in 0 until arr.length()) {
                    val id = arr.getString(i)
                    val js = map[id] ?: continue
                    val a = JSONArray(js)
                    for (j in 0 until a.length()) {
                        val e = a.getJSONArray(j)
                        // Per channel the scan stops at the airing entry or at the first entry
                        // starting after now, which relies on the entries being ordered by start.
                        if (e.getLong(0) <= now && e.getLong(1) > now) {
                            out.put(id, e.getString(2))
                            break
                        }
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
            // The map reference is taken on the bridge thread, so an EPG refresh during the search
            // does not change what it sees.
            val map = epgMap
            Thread {
                val out = JSONObject()
                // A malformed query leaves out empty, and the callback still fires, with {}.
                try { epgSearchRun(map, query, out) } catch (_: Throwable) {}
                val js = "window.__androidEpgSearch && window.__androidEpgSearch(" +
                    JSONObject.quote(cb) + "," + JSONObject.quote(out.toString()) + ")"
                // cb and the result are both passed as quoted JSON strings, so the page parses the
                // result itself.
                handler.post { try { webView.evaluateJavascript(js, null) } catch (_: Throwable) {} }
            }.start()
        }

        @android.webkit.JavascriptInterface
        fun epgSync(url: String, account: String, ids: String) {
            val wanted = HashSet<String>()
            // A parse error keeps the ids read before it; an empty set makes the download keep
            // every channel.
            try { val ja = JSONArray(ids); for (i in 0 until ja.length()) wanted.add(ja.getString(i)) } catch (_: Throwable) {}
            epgDownload(url, account, wanted)
        }

        @android.webkit.JavascriptInterface
        fun keepAwake(on: Boolean) {
            // Window flags must change on the main thread, so this is posted.
            handler.post { if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }

        /**
         * Example: 4 500 000 bps gives {"kbps":4500}.
         */
        @android.webkit.JavascriptInterface
        /** Last measured stream bitrate in kbps (lastBitrate is bps). */
        fun netInfo(): String = "{\"kbps\":" + (lastBitrate / 1000) + "}"

        @android.webkit.JavascriptInterface
        /** Buffer mode: small/normal/large, anything else is normal. Stored in prefs; the player is
         * rebuilt with createPlayer, keeps the track selection parameters and is swapped into playerView. */
        fun setBuffer(mode: String) {
            val buf = if (mode == "small" || mode == "large") mode else "normal"
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit().putString("buffer", buf).apply()
            handler.post {
                try {
                    // The new player is created before the old one is released, so playerView
                    // never points at a released player. The media item is not carried over, so
                    // playback stops until the next open.
                    val f = httpFactory; val old = player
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
            // Any value other than "vlc" is stored as "exo".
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
            // The adjuster is dropped as well, so a later probe starts with a fresh one.
            ptsProbe = on; if (!on) { tsAdjuster = null; cachedPtsMs = -1.0 }
        }

        @android.webkit.JavascriptInterface
        /** Stream sync: stream position (PTS in ms) AT THIS MOMENT, or -1 if the probe is off
         * or no value is known. */
        fun streamPtsMs(): Double {
            val v = cachedPtsMs
            // Example: 60 000 ms measured 300 ms ago while running gives 60 300; while paused the
            // stored value is returned unchanged.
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
                // If SyncTap prepares no URI, playback stays as it is.
                val uri = SyncTap.prepareJump(pts) ?: return@post
                cachedPtsMs = -1.0
                player.setPlaybackSpeed(1f)
                player.setMediaItem(MediaItem.fromUri(uri))
                player.prepare()
                player.playWhenReady = true
                updateCache()
            }
            // Invalidated at once, so a streamPtsMs call right after the jump returns -1 until
            // updateCache measures again.
            cachedPtsMs = -1.0
            return true
        }

        @android.webkit.JavascriptInterface
        /** Casting is offered only on touch devices that are not TVs. */
        fun castAvailable(): Boolean {
            var ok = false
            try {
                val ui = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                // All four checks must pass: not in TV UI mode, no leanback feature, no fire_tv
                // hardware feature, and a touchscreen present.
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
            // Found devices reach the page as castDevices events through emit.
            TvCast.scan(this@MainActivity, ip ?: "") { emit("castDevices", it) }
            return true
        }

        @android.webkit.JavascriptInterface
        fun castPlay(id: String, url: String, title: String?): Boolean {
            // The result is sent as a castResult event carrying a JSON string with ok and msg.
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

        /**
         * Buffered time ahead in ms, or -1 when not measured; it is updated only while ptsProbe is
         * on.
         */
        @android.webkit.JavascriptInterface
        fun bufferedMs(): Double = cachedBufMs

        @android.webkit.JavascriptInterface
        /** Tunnel mode: "off" or "auto"; clears the broken mark and reapplies tunnelling. */
        fun setTunnel(mode: String) {
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
                .putString("tunnel", if (mode != "off") "auto" else "off")
                .putBoolean("tunnelBroken", false).apply()
            // Posted so the selector of the main-thread player is changed on that thread.
            handler.post { applyTunnel(tunnelWanted()) }
        }

        @android.webkit.JavascriptInterface
        fun getTunnel(): String =
            if (tunnelPref() != "off") {
                // Also reports broken below API 23, where tunnelling is never used.
                if (!tunnelBroken() && Build.VERSION.SDK_INT >= 23) "auto" else "broken"
            } else "off"

        @android.webkit.JavascriptInterface
        fun setQuiet(on: Boolean) { quiet = on }

        /**
         * False until buildUi has created the engine.
         */
        @android.webkit.JavascriptInterface
        fun hasVlc(): Boolean = this@MainActivity::vlc.isInitialized && vlc.available

        @android.webkit.JavascriptInterface
        /** Highest display height, with widths taken as 16:9 heights; 0 on failure. */
        fun maxVideoHeight(): Int {
            var h = 0
            try {
                val d = windowManager.defaultDisplay
                h = if (Build.VERSION.SDK_INT >= 23) {
                    // Example: a 3840×2160 mode gives max(2160, 2160) = 2160, and a portrait
                    // 1080×1920 mode gives 1920.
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
                // Only decoders are considered, from the list of codecs meant for regular use.
                val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { !it.isEncoder }
                val hevc = caps(decoders, "video/hevc")
                // hevc4k means some HEVC decoder accepts 3840×2160; hevc10 means some HEVC decoder
                // offers the Main10 profile.
                val hevc4k = hevc.any { it.videoCapabilities?.isSizeSupported(3840, 2160) == true }
                val hevc10 = hevc.any { c ->
                    c.profileLevels.any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
                }
                try {
                    val d = windowManager.defaultDisplay
                    if (Build.VERSION.SDK_INT >= 24) {
                        // hdr is true when the default display reports any HDR type, which can
                        // only be asked from API 24.
                        if ((d.hdrCapabilities?.supportedHdrTypes?.size ?: 0) > 0) hdr = true
                    }
                } catch (_: Throwable) {}
                val o = JSONObject()
                o.put("avc", has(decoders, "video/avc"))
                o.put("hevc", hevc.isNotEmpty())
                o.put("hevc4k", hevc4k)
                o.put("hevc10", hevc10)
                o.put("vp9", has(decoders, "video/x-vnd.on2.vp9"))
                o.put("av1", has(decoders, "video/av01"))
                o.put("ac3", has(decoders, "audio/ac3"))
                o.put("eac3", has(decoders, "audio/eac3"))
                o.put("dts", has(decoders, "audio/vnd.dts"))
                o.put("hdr", hdr)
                o.put("maxH", maxVideoHeight())
                o.put("ram", totalMemMb())
                out = o.toString()
            } catch (_: Throwable) {}
            return out
        }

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
            // Each group of metrics is read separately, so one failing source does not hide the
            // others.
            val o = JSONObject()
            try {
                val st = StatFs(filesDir.path)
                // Free and total storage of the files partition, in MB of 1 048 576 bytes.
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
                val caps = if (Build.VERSION.SDK_INT >= 23) cm.getNetworkCapabilities(cm.activeNetwork) else null
                // Transport priority is Ethernet, then Wi-Fi, then cellular; below API 23 the
                // value stays empty.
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
                        if (wi.frequency > 0) o.put("mhz", wi.frequency)
                        if (wi.linkSpeed > 0) o.put("link", wi.linkSpeed)
                    }
                }
            } catch (e: Throwable) {}
            o.put("kbps", lastBitrate / 1000L)
            o.put("up", android.os.SystemClock.elapsedRealtime() / 1000)
            // cacheMb starts at 0, so the first calls report 0 until the first scan finishes.
            if (cacheMb >= 0) o.put("cache", cacheMb)
            // At most one scan every 30 minutes; the first call starts one because cacheCountAt
            // starts at 0.
            if (System.currentTimeMillis() - cacheCountAt > 30 * 60_000L) {
                cacheCountAt = System.currentTimeMillis()
                Thread {
                    try {
                        var size = 0L
                        // Walks the internal and external cache trees and sums the sizes of all
                        // files.
                        kotlin.sequences.sequence {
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
            if (useVlc || !cachedLiveSeekable) return false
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
                  // Returns the result of the rename; any exception gives false.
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
            // Everything runs on the main thread. First all per-open state is reset, then the
            // engine is chosen and the stream is prepared.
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
                // Tunnelling is decided again for each stream, after an earlier stream may have
                // switched it off.
                applyTunnel(tunnelWanted())
                // Overrides from the previous stream are cleared, subtitles start off, audio is
                // enabled again after a possible handleCodecError, and the preferred languages
                // apply.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .clearOverrides()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .setPreferredAudioLanguages(*audioLangs.toTypedArray())
                    .build()
                // Live streams are recognised by the URL alone.
                currentIsLive = url.contains("/live/")
                currentUrl = url
                val prefs = getSharedPreferences("imptv_native", Context.MODE_PRIVATE)
                // VLC is used only for live streams, when it is available, outside PTS probing,
                // and when it is forced once or chosen as the live engine.
                useVlc = currentIsLive && vlc.available && !ptsProbe &&
                    (forceVlcNext || prefs.getString("liveEngine", "exo") == "vlc")
                forceVlcNext = false
                // ExoPlayer is stopped and its view parked before VLC takes over the rectangle.
                if (useVlc) {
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
                player.setPlaybackSpeed(1.0f)
                // PTS probing of non-HLS live streams plays the URL that SyncTap.start returns;
                // every other stream stops SyncTap and plays directly.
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
                    // Main playback is stopped only if a main URL is set; the emptied currentUrl
                    // then keeps checkFrozen from reopening it.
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
            // multi is set to null, so the next mvOpen builds a fresh MultiView.
            handler.post {
                try {
                    multi?.closeAll()
                    multi = null
                } catch (e: Throwable) {}
            }
        }

        /** DOM-Rechteck der Video-Bühne → Overlay-Position. */
        @JavascriptInterface
        fun setRect(x: Double, y: Double, w: Double, h: Double) {
            // The rectangle goes to whichever engine currently shows the main stream.
            handler.post {
                if (useVlc) placeView(vlc.view(root), x, y, w, h) else placeVideo(x, y, w, h)
            }
        }

        @JavascriptInterface
        fun stop() {
            // Stops both engines and parks the video view; the emptied currentUrl also disables
            // automatic reopens.
            handler.post {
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
                // Under ExoPlayer this flips playWhenReady; the cache is refreshed at once so
                // isPlaying answers correctly.
                if (useVlc) vlc.toggle() else player.playWhenReady = !player.playWhenReady
                updateCache()
            }
        }

        @JavascriptInterface
        fun setResize(mode: String) {
            handler.post {
                // The same mode goes to VLC. ExoPlayer maps zoom and fill, and any other value
                // means fit.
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
            // Live items that cannot seek ignore the call, and negative targets are clamped to 0.
            handler.post {
                if (useVlc) { vlc.seekTo(seconds); return@post }
                if (player.isCurrentMediaItemLive && !player.isCurrentMediaItemSeekable) return@post
                player.seekTo((seconds * 1000).toLong().coerceAtLeast(0L))
            }
        }

        @JavascriptInterface
        fun seekBy(seconds: Double) {
            handler.post {
                if (useVlc) { vlc.seekBy(seconds); return@post }
                if (player.isCurrentMediaItemLive && !player.isCurrentMediaItemSeekable) return@post
                // Example: at 30 000 ms, seekBy(-45) targets 0.
                val target = (player.currentPosition + (seconds * 1000).toLong()).coerceAtLeast(0L)
                player.seekTo(target)
            }
        }

        /**
         * Blocking: runs on the main thread through onMain. With one group it returns "=" plus the
         * name without switching; otherwise it moves to the group after the selected one, wrapping
         * around. Example: three groups with the second selected selects the third, named "Tonspur
         * 3" when it has no label or language.
         */
        @JavascriptInterface
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun nextAudio(): String = onMain {
            if (useVlc) return@onMain vlc.nextAudio()
            val groups = groups(C.TRACK_TYPE_AUDIO)
            if (groups.isEmpty()) return@onMain ""
            // Nur eine Tonspur: kein Durchschalten, sondern zeigen
            if (groups.size == 1) {
                return@onMain "=" + trackName(groups[0].getTrackFormat(0), "Tonspur 1")
            }
            val current = groups.indexOfFirst { it.isSelected }.coerceAtLeast(0)
            val next = (current + 1) % groups.size
            select(groups[next])
            trackName(groups[next].getTrackFormat(0), "Tonspur ${next + 1}")
        }

        @JavascriptInterface
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun nextSubtitle(): String = onMain {
            // Cycles off → 1 → 2 → … → off; past the last group subtitles are disabled and "Aus"
            // is returned.
            if (useVlc) return@onMain vlc.nextSubtitle()
            val groups = groups(C.TRACK_TYPE_TEXT)
            if (groups.isEmpty()) return@onMain ""
            subtitleIndex += 1
            if (subtitleIndex >= groups.size) {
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
            // Entries are indexed like groups(type), the indices selectTrack expects; any kind
            // other than "text" means audio.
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
            // Index -1 for text turns subtitles off; an index outside the groups returns false
            // without changing anything.
            if (useVlc) return@onMain vlc.selectTrack(kind, index)
            val type = if (kind == "text") C.TRACK_TYPE_TEXT else C.TRACK_TYPE_AUDIO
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
            // Example: " DE, en ,," becomes ["de", "en"]. The list is assigned on the main thread,
            // where open and pickPreferredAudio read it.
            val list = langs.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            handler.post { audioLangs = list }
        }

        /** Vorausgewählte Spuren per Namen verzögert anwenden (nur ExoPlayer). */
        @JavascriptInterface
        fun applyPrefs(audio: String, subtitle: String) {
            // Runs 300 ms later. Names are compared with trackName using an empty fallback, so
            // tracks with neither label nor language never match.
            handler.postDelayed({
                if (useVlc) return@postDelayed
                if (audio.isNotBlank()) {
                    groups(C.TRACK_TYPE_AUDIO).firstOrNull {
                        trackName(it.getTrackFormat(0), "") == audio
                    }?.let { select(it) }
                }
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
            // Queries activities for a generic video URL; each package appears once and this app
            // is left out.
            val arr = JSONArray()
            try {
                val probe = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("http://example.com/film.mkv"), "video/*")
                val seen = HashSet<CharSequence>()
                for (ri in packageManager.queryIntentActivities(
                    probe, PackageManager.MATCH_DEFAULT_ONLY)) {
                    val ai = ri.activityInfo ?: continue
                    val pkg = ai.packageName ?: continue
                    if (pkg == packageName || !seen.add(pkg)) continue  // keine Selbst-Referenz
                    val name = ri.loadLabel(packageManager).toString().ifEmpty { pkg }
                    arr.put(JSONObject().put("pkg", pkg).put("name", name))
                }
            } catch (e: Exception) { /* Fehler → bisher gefundene Liste */ }
            return arr.toString()
        }
        @JavascriptInterface
        fun mvAvailable(): Boolean = true

        @JavascriptInterface
        fun thumbHost(): String = "thumbs.ralnetia.local"

        @JavascriptInterface
        fun listHost(): String = "lists.ralnetia.local"

        @JavascriptInterface
        fun appVersion(): Int = try {
            // From API 28 the long version code is truncated to an int; any failure gives 0.
            val pi = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (e: Exception) { 0 }

        // SHA-256 of the signing certificate as hex, "" if unavailable
        @JavascriptInterface
        fun signature(): String = try {
            // API 28 and later use the current signers when there are several, otherwise the last
            // entry of the signing history; older versions take the first legacy signature. The
            // result is 64 lowercase hex characters.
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
            // VLC-family packages get the position as a long plus from_start; other players get it
            // as int ms. Example: 95.5 s gives 95500.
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
                    else Intent.createChooser(i, "Player wählen"), REQ_EXTERNAL)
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
            // reset drops the previous sample, so diff starts again at -1.
            handler.post { if (reset) probePrev = null; probeVideo() }
        }

        /**
         * Below API 26 there is no per-app install permission to check.
         */
        @JavascriptInterface
        fun canInstall(): Boolean = Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls()

        @JavascriptInterface
        fun openInstallSettings() {
            // Failing to open the settings is reported as the update state nosettings.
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
            // Only letters, digits and - _ / . are kept from the repository name before it goes
            // into the URL.
            val clean = repo.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '/' || it == '.' }
            Thread {
                var tag = ""
                var err = ""
                for (attempt in 0 until 3) {
                    // Up to three attempts, waiting 2 s before the second and 5 s before the
                    // third.
                    if (attempt > 0) try { Thread.sleep(if (attempt == 1) 2000L else 5000L) } catch (_: InterruptedException) {}
                    try {
                        err = ""
                        var url = "https://github.com/$clean/releases/latest"
                        // Up to four hops; the tag is read from the first Location header that
                        // contains /releases/tag/.
                        for (hop in 0 until 4) {
                            val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
                            c.instanceFollowRedirects = false
                            c.connectTimeout = 12000
                            c.readTimeout = 12000
                            c.setRequestProperty("User-Agent", "RalnetiaTV-Update")
                            val code = c.responseCode
                            val loc = c.getHeaderField("Location") ?: ""
                            c.disconnect()
                            // Example: a Location ending in /releases/tag/abc gives the tag "abc".
                            val t = Regex("""/releases/tag/([^/?#]+)""").find(loc)?.groupValues?.get(1)
                            if (t != null) { tag = t; err = ""; break }
                            if (code in 300..399 && loc.isNotEmpty()) url = java.net.URL(java.net.URL(url), loc).toString()
                            else { err = "HTTP $code"; break }
                        }
                    } catch (e: Throwable) { tag = ""; err = "${e.javaClass.simpleName}" + (e.message?.let { ": $it" } ?: "") }
                    if (tag.isNotEmpty()) break
                    if (err.isEmpty()) err = "keine Version gefunden"
                }
                // Either tag or error is set: after three failed attempts error holds the last
                // reason.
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
            // The id is reduced to letters, digits, - and _ before use, and an empty result
            // returns false.
            val vid = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
            if (vid.isEmpty()) return false
            // zuerst der vnd.youtube-Deep-Link, sonst die Watch-Seite
            val tries = listOf<Intent>(
                Intent(Intent.ACTION_VIEW, android.net.Uri.parse("vnd.youtube:$vid")),
                Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v=$vid"))
            )
            for (intent in tries) {
                try { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(intent); return true } catch (_: Exception) {}
            }
            return false
        }

        // === Aufnahmen (Recorder) ===
        @JavascriptInterface
        fun recSchedule(json: String): String = try {
            // Exceptions become a string that starts with "!" followed by the message.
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
            // Empty when the recording is unknown or has no file path.
            val r = Recorder.find(this@MainActivity, id) ?: return ""
            val path = r.optString("file")
            return if (path.isBlank()) "" else android.net.Uri.fromFile(java.io.File(path)).toString()
        }

        @JavascriptInterface
        fun exit() {
            handler.post { finish() }
        }
    }

    /**
     * Per-query state for epgSearchRun; t is the query time in ms. hits, titles and ids are
     * parallel lists, so index i of each describes the same match.
     */
    private class EpgQuery(val key: String, val words: List<String>, val t: Long) {
        val hits = ArrayList<LongArray>()        // [score, start, stop, dist]
        val titles = ArrayList<String>()
        val ids = ArrayList<String>()
    }

    // A helper class capturing any uncaught exception and storing it as a readable crash report
    private class CrashCatcher(val ctx: android.content.Context, val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        /**
         * Keeps the thread name and the first 14 non-blank lines of the stack trace.
         */
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val text = "Absturz (" + t.name + "):\n" + sw.toString().lines().filter { it.isNotBlank() }.take(14).joinToString("\n")
                // commit() writes synchronously, before the process dies
                ctx.getSharedPreferences("imptv_native", Context.MODE_PRIVATE).edit()
                    .putString("crashReport", text).putLong("crashReportAt", System.currentTimeMillis())
                    .putString("crashSend", text).putLong("crashSendAt", System.currentTimeMillis())
                    .commit()
            } catch (_: Throwable) {}
            // The previous handler runs after the report is saved, so the usual crash handling
            // still happens.
            previous?.uncaughtException(t, e)
        }
    }

    /**
     * One kept programme during the download; start and stop are UTC ms from xmltvTime.
     */
    internal class Prog(val start: Long, val stop: Long, val title: String, val desc: String)
}
