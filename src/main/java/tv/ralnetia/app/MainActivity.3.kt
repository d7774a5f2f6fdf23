package tv.ralnetia.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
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

class MainActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer
    private var firstFrame = false
    private var currentUrl = ""
    private var readySent = false
    private var videoWarned = false
    private var audioWarned = false
    private var langPickPending = false
    private var mediaSession: MediaSession? = null
    private var msState = 0
    private var firstReadyAt = 0L
    private lateinit var trackSelector: DefaultTrackSelector
    @Volatile private var currentIsLive = false
    @Volatile private var useVlc = false

    @Volatile private var lastBitrate = 0L      // Bit/s, aus ExoPlayers Bandbreitenschätzer
    @Volatile private var cachedPosition = 0.0  // Sekunden
    @Volatile private var ptsProbe = false      // PTS-Probe-Lauf: Sync-Tap und eigener TimestampAdjuster
    @Volatile private var tsAdjuster: TimestampAdjuster? = null

    /**
     * Registriert eine System-Mediensitzung und reicht deren Transportbefehle als Tastencodes
     * an die Oberfläche weiter.
     */
    @SuppressLint("WrongConstant")
    private fun setupMediaSession() {
        try {
            val ms = MediaSession(this, "RalnetiaTV")
            ms.setCallback(object : MediaSession.Callback() {
                override fun onPlay() { voiceKey(415) }
                override fun onPause() { voiceKey(19) }
                override fun onStop() { voiceKey(19) }
                override fun onFastForward() { voiceKey(417) }
                override fun onRewind() { voiceKey(412) }
                override fun onSkipToNext() { voiceKey(427) }
                override fun onSkipToPrevious() { voiceKey(428) }
                override fun onSeekTo(pos: Long) {
                    handler.post {
                        try {
                            // Runs on the main thread. The seek is skipped under VLC, before the
                            // player exists, or when the item cannot seek.
                            if (!useVlc && this@MainActivity::player.isInitialized && player.isCurrentMediaItemSeekable) player.seekTo(pos)
                        } catch (_: Throwable) {}
                    }
                }
            })
            @Suppress("DEPRECATION")
            ms.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            ms.isActive = true
            mediaSession = ms
            updateMediaSession(false)
        } catch (e: Throwable) { /* nicht fatal */ }
    }

    /** Von der Mediensitzung kommende Taste an die Oberfläche weiterreichen, sobald sie bereit ist. */
    private fun voiceKey(code: Int) {
        handler.post {
            try {
                // If the UI is not ready when the post runs, the key is dropped, not queued.
                if (getUiReady()) sendKey(code)
            } catch (_: Throwable) {}
        }
    }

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
                // longVersionCode exists only from API 28. Older devices use the int versionCode.
                if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
            }
            val prefs = getSharedPreferences("imptv_native", MODE_PRIVATE)
            // The version is stored before the component is toggled. If the toggling throws, it is
            // not retried for this version.
            if (prefs.getLong("tileVersion", 0L) == curVersion) return
            prefs.edit().putLong("tileVersion", curVersion).apply()
            val cn = ComponentName(this, "$packageName.TileRefresh")
            val pm = packageManager
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            // Re-enable on the main handler after 1.5 s. DONT_KILL_APP keeps the running process
            // alive during both switches.
            handler.postDelayed({
                try { pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP) } catch (_: Throwable) {}
            }, 1500)
        } catch (_: Throwable) { /* best effort */ }
    }

    private fun playItem(): MediaItem {
        // Sync-Tap nur bei Live-Sendern im PTS-Probe-Lauf; sonst direkt die Original-URL.
        return if (SyncTap.active && currentIsLive && ptsProbe) MediaItem.fromUri(SyncTap.uri())
               else MediaItem.fromUri(currentUrl)
    }

    @OptIn(UnstableApi::class)
    private fun createPlayer(http: DefaultHttpDataSource.Factory): ExoPlayer {
        val renderers = PlayerRenderers(this)
            .setEnableDecoderFallback(true)                // bei Initialisierungsfehler nächsten Dekoder versuchen
            // EXTENSION_RENDERER_MODE_ON: Erweiterungs-Renderer (z. B. FFmpeg) hinter den
            // Plattform-Dekodern einreihen.
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Extractor-Fabrik: im PTS-Probe-Lauf bekommt jeder TsExtractor einen frischen
        // TimestampAdjuster, der in tsAdjuster abgelegt wird.
        val baseExtractors = DefaultExtractorsFactory()
        val extractorsFactory = object : ExtractorsFactory {
            private fun wrap(list: Array<Extractor>): Array<Extractor> {
                // Outside the PTS probe run the default extractors are returned unchanged.
                if (!ptsProbe) return list
                for (i in list.indices) {
                    val e = list[i]
                    // Eigener, bei 0 startender Zeitstempelgeber für diesen Extractor.
                    if (e is TsExtractor) {
                        // Each TsExtractor gets its own adjuster starting at 0. tsAdjuster keeps
                        // only the most recently created one, so with several TS extractors only
                        // the last one can be read from outside.
                        val adjuster = TimestampAdjuster(0L)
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
        val fastPlay = getSharedPreferences("imptv_native", MODE_PRIVATE)
        // Einmalig Standardwerte setzen: Puffer "normal", Catch-up aus, "afr" entfernt.
        if (!fastPlay.getBoolean("xcDefaults1", false)) {
            // Runs once per installation, keyed by "xcDefaults1". It overwrites whatever buffer
            // value was stored before.
            fastPlay.edit().putString("buffer", "normal").putBoolean("catchup", false).remove("afr").putBoolean("xcDefaults1", true).apply()
        }
        val bufferSetting = fastPlay.getString("buffer", "normal")
        val (bufferMin, bufferPlay) = when (bufferSetting) {
            "small"  -> 1000 to 2000
            "large"  -> 5000 to 10000
            else     -> 2500 to 5000          // "normal" (Standard)
        }
        // Keep at most 50 s buffered. Start after bufferMin and resume after a stall only once
        // bufferPlay is filled. For "normal": start at 2.5 s, resume at 5 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(50_000, 50_000, bufferMin, bufferPlay)
            .build()
        val fac = DefaultMediaSourceFactory(
                SyncTap.Factory(
                    DefaultDataSource.Factory(this, http)
                ), extractorsFactory)
        // Mindestens 10 Wiederholungsversuche bei Ladefehlern.
        fac.setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(10))
        trackSelector = DefaultTrackSelector(this).also { sel ->
            sel.setParameters(sel.buildUponParameters().setTunnelingEnabled(tunnelWanted()))
        }
        return ExoPlayer.Builder(this, renderers).setTrackSelector(trackSelector)
            .setMediaSourceFactory(fac).setLoadControl(loadControl)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setDetachSurfaceTimeoutMs(8000)
            .build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> emit("buffer", true)
                        Player.STATE_READY -> {
                            emit("buffer", false)
                            // Records only the first READY. Later READY states leave it unchanged.
                            if (firstReadyAt == 0L) firstReadyAt = System.currentTimeMillis()
                            // "ready" is emitted only once while readySent stays true, even if the
                            // player goes through buffering again.
                            if (!readySent) {
                                readySent = true
                                emit("ready", null)
                            }
                        }
                        Player.STATE_ENDED -> emit("end", null)
                    }
                    updateCache()
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    updateCache()
                    updateMediaSession(isPlaying)
                }
                override fun onRenderedFirstFrame() {
                    // "frame" is emitted only for the first rendered frame.
                    if (!firstFrame) emit("frame", null)
                    firstFrame = true
                }
                override fun onPlayerError(error: PlaybackException) {
                    // Return after reseeking and preparing again, so no "error" event follows for
                    // this case.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        // Hinter das Live-Fenster gefallen: zurück zur Live-Position und neu vorbereiten.
                        emit("stall", "Zu weit hinter dem Live-Bild – neu gestartet")
                        player.seekToDefaultPosition()
                        player.prepare()
                        return
                    }
                    // Codec errors are handled first. If handleCodecError takes the error, nothing
                    // more is emitted.
                    if (handleCodecError(error)) return
                    // Unerwartete Ausnahme im Loader (z. B. Parser-Absturz) gesondert melden.
                    if (error.cause is Loader.UnexpectedLoaderException) {
                        emit("error", "PARSER_CRASH" + formatInfo(error))
                        return
                    }
                    emit("error", error.errorCodeName + formatInfo(error))
                }
                // Einmalig melden, wenn keine Video- bzw. Tonspur auf diesem Gerät dekodierbar ist.
                override fun onTracksChanged(tracks: Tracks) {
                    if (!videoWarned) {
                        val vlist = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                        // Warn only if video groups exist and none of them has a supported track.
                        // A stream without video gives no warning.
                        if (vlist.isNotEmpty() && !vlist.any { g -> (0 until g.length).any { g.isTrackSupported(it) } }) {
                            videoWarned = true
                            // Codec name and size come from the first track of the first video
                            // group.
                            val mime = vlist[0].getTrackFormat(0).sampleMimeType ?: ""
                            val f = vlist[0].getTrackFormat(0)
                            emit("novideo", codecName(mime) + if (f.height > 0) " ${f.width}×${f.height}" else "")
                        }
                    }
                    // The language pick runs before the audioWarned check, so it still happens
                    // after the audio warning has been sent.
                    if (langPickPending) pickPreferredAudio(tracks)
                    if (audioWarned) return
                    val list = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                    if (list.isEmpty()) return
                    val anyOk = list.any { g -> (0 until g.length).any { g.isTrackSupported(it) } }
                    if (anyOk) return
                    audioWarned = true
                    // Uses the first track of each audio group and removes duplicates, so two AC-3
                    // groups give "AC-3" once.
                    val mimes = list.map { codecName(it.getTrackFormat(0).sampleMimeType ?: "") }.distinct().joinToString(", ")
                    emit("notice", "Der Ton ($mimes) wird auf diesem Gerät nicht unterstützt" +
                        if (ffmpegAvailable()) "." else " (FFmpeg-Ton fehlt in dieser Version).")
                }
            })
            addAnalyticsListener(object : AnalyticsListener {
                override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                    // Bits per second. Volatile so readers on other threads see the latest
                    // estimate.
                    lastBitrate = bitrateEstimate
                }
            })
        }
    }

}
