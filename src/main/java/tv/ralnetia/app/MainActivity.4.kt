package tv.ralnetia.app

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONObject

/**
 * Native RalnetiaTV host: Media3/ExoPlayer bzw. VLC fuer die Wiedergabe, ein WebView fuer
 * Bedienoberflaeche und JS-Logik. Provider-API-Aufrufe des WebViews werden ueber
 * shouldInterceptRequest nativ beantwortet.
 */
class MainActivity : Activity() {

    private val keyMap = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to 19, KeyEvent.KEYCODE_DPAD_DOWN to 18,
        KeyEvent.KEYCODE_DPAD_LEFT to 21, KeyEvent.KEYCODE_DPAD_RIGHT to 22,
        // Radio-/Headset-Mitte (KEYCODE_HEADSETHOOK) = Enter.
        KeyEvent.KEYCODE_DPAD_CENTER to 13, KeyEvent.KEYCODE_ENTER to 13,
        KeyEvent.KEYCODE_HEADSETHOOK to 13, KeyEvent.KEYCODE_SPACE to 13,
        KeyEvent.KEYCODE_PAGE_UP to 33, KeyEvent.KEYCODE_PAGE_DOWN to 34,
        KeyEvent.KEYCODE_INFO to 457, KeyEvent.KEYCODE_GUIDE to 172,
        // Gelbe Taste = Player-Einstellungen.
        KeyEvent.KEYCODE_PROG_YELLOW to 1006,
        KeyEvent.KEYCODE_HOME to -1, KeyEvent.KEYCODE_ESCAPE to 10009
    )

    private val handler = Handler(Looper.getMainLooper())
    private val ticker = Ticker()
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer
    private lateinit var vlc: VlcEngine
    private lateinit var httpFactory: DefaultHttpDataSource.Factory
    private var multi: MultiView? = null
    @Volatile private var useVlc = false
    private var lastKeyAt = 0L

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
        root = FrameLayout(this).apply { setBackgroundColor(0xff000000.toInt()) }

        httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("RalnetiaTV/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000)
        player = createPlayer(httpFactory)

        playerView = PlayerView(this).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(0xff000000.toInt())
            setKeepContentOnPlayerReset(false)
            player = this@MainActivity.player
            visibility = View.GONE
            isFocusable = false
        }
        root.addView(playerView, FrameLayout.LayoutParams(0, 0))

        // VLC-Backend; Ereignisse gehen ueber emit() an die Web-Schicht.
        vlc = VlcEngine(this) { n, v -> emit(n, v) }

        webView = WebView(this).apply {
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
                runCatching { setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false) }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    fitToScreen()
                }

                // Renderer abgestuerzt oder vom System beendet. Im Hintergrund ohne Absturz
                // wird die Activity still neu aufgebaut; sonst wird gezaehlt, ein Bericht
                // abgelegt und ab dem dritten Mal innerhalb einer Minute die App beendet.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    if (!inFront && !detail.didCrash()) {
                        // Vollstaendig neu erzeugen statt neu zu laden.
                        runCatching { (view.parent as? ViewGroup)?.removeView(view) }
                        runCatching { view.destroy() }
                        handler.post { recreate() }
                        return true
                    }
                    val gp = getSharedPreferences("imptv_native", MODE_PRIVATE)
                    val now = System.currentTimeMillis()
                    val count = if (now - gp.getLong("renderGone", 0) < 60_000) gp.getInt("renderGoneCount", 0) + 1 else 1
                    gp.edit().putLong("renderGone", now).putInt("renderGoneCount", count).apply()
                    runCatching { (view.parent as? ViewGroup)?.removeView(view) }
                    runCatching { view.destroy() }
                    saveCrashReport(
                        (if (detail.didCrash()) "Oberfläche abgestürzt" else "Oberfläche wegen Speichermangel beendet") +
                        " (${count}x in 1 Min.)" +
                        "\nApp im Vordergrund: ${if (inFront) "ja" else "nein (im Hintergrund vom System freigegeben)"}" +
                        "\nWebView: ${webViewVersion()}"
                    )
                    handler.post {
                        if (count >= 3) finish() else recreate()
                    }
                    return true
                }

                override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                    val uri = req.url
                    // Miniaturen ueber den lokalen Bruecken-Host.
                    if (uri.host == "thumbs.ralnetia.local") return thumbResponse(uri)
                    // Lokale Listen ueber den lokalen Bruecken-Host.
                    if (uri.host == "lists.ralnetia.local") return listResponse(uri)
                    if (!isProviderApi(req)) return null
                    return try { providerResponse(uri.toString()) } catch (_: Throwable) { null }
                }
            }
            webChromeClient = WebChromeClient()
            addJavascriptInterface(Bridge(), "AndroidBridge")
        }
        root.addView(webView, FrameLayout.LayoutParams(-1, -1))
        // Bei jeder Groessenaenderung des Layouts die Seite neu anpassen.
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot) fitToScreen()
        }
        setContentView(root)
        hideSystemBars()
        webView.loadUrl("file:///android_asset/www/index.html")
        trimThumbs()
        epgLoadSaved()
        watchNetwork()
        watchTv()
        // OpenVPN-Status an die Web-Schicht + Auto-Connect beim Start.
        RalnetiaOVpn.setListener { s, d ->
            handler.post { if (uiReady) webView.evaluateJavascript(
                "window.__androidOvpn && window.__androidOvpn(${JSONObject.quote(s)}, ${JSONObject.quote(d)})", null) }
        }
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
        webView.requestFocus()
        handler.post(ticker)
    }

    /** WebView an die aktuelle Displaygroesse anpassen. */
    private fun fitToScreen() {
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
            safeInsetsJson = "{\"l\":${((cutout?.safeInsetLeft ?: 0) / d).toInt()},\"r\":${((cutout?.safeInsetRight ?: 0) / d).toInt()}}"
        } catch (_: Throwable) {}
    }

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
            sendKey(code, event.repeatCount > 0)
        } else if (event.action == KeyEvent.ACTION_UP && code == 13) {
            // Enter zusaetzlich beim Loslassen melden.
            webView.evaluateJavascript("window.__androidKeyUp && window.__androidKeyUp(13)", null)
        }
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
            if (am.isVolumeFixed) return@runCatching false
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (code) {
                    KeyEvent.KEYCODE_VOLUME_UP -> am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_RAISE, 0)
                    KeyEvent.KEYCODE_VOLUME_DOWN -> am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_LOWER, 0)
                    else -> if (event.repeatCount == 0) am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.ADJUST_TOGGLE_MUTE, 0)
                }
                val max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                val vol = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                val muted = if (android.os.Build.VERSION.SDK_INT >= 23) am.isStreamMute(android.media.AudioManager.STREAM_MUSIC) else vol == 0
                webView.evaluateJavascript("window.__androidVolume && window.__androidVolume($vol, $max, $muted)", null)
            }
            true
        }.getOrDefault(false)
    }

    /** Taste an die Web-Schicht melden, mit Zeitstempel und Abstand zur vorigen Taste (ms). */
    private fun sendKey(code: Int, repeat: Boolean = false) {
        if (!uiReady) return
        val now = System.currentTimeMillis()
        val last = lastKeyAt
        val gap = if (last != 0L) now - last else 0L
        lastKeyAt = now
        webView.evaluateJavascript("window.__androidKey && window.__androidKey($code, $repeat, $now, $gap)", null)
    }

    @Volatile private var openChatPending = false
    @Volatile private var inFront = false
    @Volatile private var safeInsetsJson: String? = null

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("imptv.openChat", false)) {
            intent.removeExtra("imptv.openChat")
            if (uiReady) webView.evaluateJavascript("window.__openChat ? window.__openChat() : 0", null)
            else openChatPending = true
        }
    }

    private fun chatPushOn() = getSharedPreferences("imptv_native", MODE_PRIVATE).getBoolean("chatPush", false)

    override fun onStart() {
        super.onStart()
        inFront = true
        // Chat-Push: Sichtbarkeit der App melden, wenn eingeschaltet.
        if (chatPushOn()) ChatPush.visible(this, true)
        hideSystemBars()
        if (!uiReady) return
        webView.onResume()
        webView.evaluateJavascript("window.__androidLifecycle && window.__androidLifecycle('visible')", null)
        runCatching { multi?.resume() }
    }

    /** Speicherdruck an die Web-Schicht melden. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        runCatching { if (uiReady) webView.evaluateJavascript("window.__androidTrim && window.__androidTrim($level)", null) }
    }

    override fun onStop() {
        inFront = false
        if (chatPushOn()) ChatPush.visible(this, false)
        if (!uiReady) { super.onStop(); return }
        webView.evaluateJavascript("window.__androidLifecycle && window.__androidLifecycle('hidden')", null)
        player.pause()
        if (useVlc) vlc.pause()
        runCatching { multi?.pause() }
        webView.onPause()
        super.onStop()
    }

}
