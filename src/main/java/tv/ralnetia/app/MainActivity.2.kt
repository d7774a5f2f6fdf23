package tv.ralnetia.app

import android.app.Activity
import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

class MainActivity : Activity() {
    private lateinit var player: ExoPlayer
    private lateinit var trackSelector: DefaultTrackSelector
    private var currentUrl: String = ""
    @Volatile private var useVlc = false
    @Volatile private var openChatPending = false

    // ── Audio preference ─────────────────────────────────────────────────
    private var audioLangs: List<String> = emptyList()
    private var langPickPending = false
    private fun pickPreferredAudio(tracks: Tracks) {
        val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.isSupported }
        if (groups.isEmpty()) return
        // The pending flag clears only once audio groups exist. With a single group there is
        // nothing to choose.
        langPickPending = false
        if (groups.size < 2) return
        // audioLangs is in priority order, and the first language with any matching group decides.
        for (want in audioLangs) {
            val m = groups.filter { g ->
                (0 until g.length).any { i -> langMatches(g.getTrackFormat(i), want) }
            }
            if (m.isEmpty()) continue
            // A group whose first format is flagged as describing the video is only used when no
            // other group matches.
            val best = m.firstOrNull { (it.getTrackFormat(0).roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) == 0 } ?: m[0]
            // The already-selected group is left alone, so no redundant track change is made.
            if (!best.isSelected) select(best)
            return
        }
    }

    // ── Direct video ('tunnelled playback') ──────────────────────────────
    // Used while the preference is "auto", the device has not been marked
    // as broken for it and the API level is 23 or higher.
    private fun tunnelPref(): String =
        getSharedPreferences("imptv_native", MODE_PRIVATE).getString("tunnel", "auto") ?: "auto"
    private fun tunnelBroken(): Boolean =
        getSharedPreferences("imptv_native", MODE_PRIVATE).getBoolean("tunnelBroken", false)
    private fun tunnelWanted(): Boolean =
        tunnelPref() == "auto" && !tunnelBroken() && android.os.Build.VERSION.SDK_INT >= 23
    // Applies the tunnelling parameter; errors are ignored.
    private fun applyTunnel(on: Boolean) {
        try {
            trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(on))
        } catch (e: Throwable) {}
    }

    private fun hasAudioTrack(): Boolean =
        player.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }

    // ── Erstbild-Watchdog ────────────────────────────────────────────────
    private var firstReadyAt: Long = 0
    private var firstFrame = false
    private var blankSent = false
    private fun audioCount(): Int =
        player.audioDecoderCounters?.let { it.ensureUpdated(); it.renderedOutputBufferCount } ?: -1
    private fun checkBlank() {
        // Only one blank or stuck report is sent. It is skipped once a frame has rendered and
        // before the first ready time is known.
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
        val myMs = System.currentTimeMillis()
        // The grace is 2.5 s before playback starts, 1.5 s after direct output was switched off
        // and 2 s otherwise.
        val lastFrameGrace = if (!playing) 2500L else if (tunnelOffNow) 1500L else 2000L
        if (myMs - firstReadyAt < lastFrameGrace) return
        blankSent = true
        // Codec and resolution go into the note.
        val vf = player.videoFormat
        val vinfo = if (vf != null)
            " (" + codecName(vf.sampleMimeType ?: "") +
                (if (vf.height > 0) " " + vf.width + "×" + vf.height else "") + ")"
        else ""
        // "blank" while playing, "stuck" when playback does not get going.
        emit(if (playing) "blank" else "stuck",
            if (playing) "kein Bild$vinfo" else "kein Bild, lädt nicht weiter$vinfo")
    }

    private var audioAtReady = 0
    private var tunnelProbe = false // probe run in normal mode after leaving direct output
    private fun checkTunnel() {
        if (tunnelChecked || !(tunnelWanted() || tunnelProbe)) return
        val now = System.currentTimeMillis()
        if (player.playbackState != Player.STATE_READY || !player.isPlaying) {
            readyAt = 0L
            return
        }
        // The first ready-and-playing tick only records the baseline. readyAt returns to 0
        // whenever playback pauses, so the 5 s window always covers uninterrupted playback.
        if (readyAt == 0L) {
            readyAt = now; posAtReady = player.currentPosition
            audioAtReady = audioCount()
            return
        }
        // Photo finish: no picture after one second — don't wait the full five.
        val photoFinish = now - readyAt >= 1_000L && player.videoFormat != null && !firstFrame
        if (now - readyAt < 5_000L && !photoFinish) return
        tunnelChecked = true
        // Frozen means the position advanced less than 1.5 s over a window of at least 1 s, or 5 s
        // without a photo finish.
        val frozen = Math.abs(player.currentPosition - posAtReady) < 1_500L
        // Video format known, but no frame rendered.
        val noVideo = player.videoFormat != null && !firstFrame
        // A selected audio track, but no audio buffers rendered since ready.
        val audio = audioCount()
        // A counter reading of -1 (no audio counters) counts as no audio whenever an audio track
        // is selected.
        val noAudio = hasAudioTrack() &&
            (audio < 0 || audio <= audioAtReady)
        val tunnelProblem = frozen || noVideo || noAudio
        // When several problems occur together, missing audio is reported ahead of missing video,
        // and missing video ahead of a frozen position.
        val tunnelWhy = when { noAudio -> "kein Ton"; noVideo -> "kein Bild"; else -> "Bild steht" }
        // Probe run in normal mode: if it plays fine, direct output was at
        // fault and is switched off for this device.
        if (tunnelProbe) {
            tunnelProbe = false
            // Plain mode fails too, so direct output is not blamed and tunnelBroken stays unset.
            if (tunnelProblem) return // the normal mode has the problem too
            getSharedPreferences("imptv_native", MODE_PRIVATE).edit()
                .putBoolean("tunnelBroken", true).apply()
            emit("notice", "Direkte Bildausgabe klappt auf diesem Gerät nicht – " +
                "normaler Modus ist jetzt eingestellt.")
            return
        }
        if (!tunnelProblem) return
        // Reopen the channel in normal mode and probe it there.
        tunnelOffNow = true; tunnelProbe = true; tunnelChecked = false
        readyAt = 0L; firstFrame = false; firstReadyAt = 0L  // fresh blank grace for the plain path
        applyTunnel(false)
        player.stop()
        if (currentUrl.isNotEmpty()) player.setMediaItem(playItem())
        player.prepare(); player.playWhenReady = true
        emit("notice", "Direkte Bildausgabe: $tunnelWhy – Sender läuft jetzt im normalen Modus …")
    }

    private var lastFrames = 0; private var frozenSince: Long = 0; private var frozenSent = false
    private var readyAt: Long = 0; private var posAtReady: Long = 0
    private var tunnelChecked = false
    // Direct output switched off for the current channel.
    private var tunnelOffNow = false
    // How often the picture froze with direct output; from the second time
    // on, direct output is switched off for this device.
    private var tunnelFreezes = 0
    private var tunnelCountersOk = false  // counter reading proven with frames

    private var freezeFixes = 0
    private var lastFixAt: Long = 0
    @Volatile private var stallMs = 4000L

    private fun checkFrozen() {
        // Paused time or time without a video format is never counted as a freeze.
        if (!player.isPlaying || player.videoFormat == null) { frozenSince = System.currentTimeMillis(); return }
        // With direct output the frame counter may stay at zero: use position
        // progress instead until the counter has counted a frame.
        val tunnel = tunnelWanted() && !tunnelOffNow
        val c = player.videoDecoderCounters ?: return
        c.ensureUpdated()
        if (tunnel && c.renderedOutputBufferCount > 0) tunnelCountersOk = true
        val frames = if (tunnel && !tunnelCountersOk)
            (player.currentPosition / 250).toInt() else c.renderedOutputBufferCount
        val nowMs = System.currentTimeMillis()
        if (frames != lastFrames) {
            // The picture moves again: a stop of 2.5 s or more that was not
            // already reported as "frozen" is reported as a hiccup.
            if (lastFrames >= 0 && nowMs - frozenSince >= 2500 && !frozenSent)
                emit("hiccup", (nowMs - frozenSince).toInt())
            lastFrames = frames; frozenSince = nowMs; frozenSent = false
            // The fix count is reset 90 s after the last fix.
            if (freezeFixes > 0 && nowMs - lastFixAt > 90_000) freezeFixes = 0
            return
        }
        // With the default stallMs of 4000, "frozen" is sent once after 4 s. The reopen follows
        // after 8 s.
        if (nowMs - frozenSince > stallMs && !frozenSent && lastFrames >= 0) {
            frozenSent = true
            emit("frozen", null)
        }
        // After 8 s without movement the channel is reopened, at most four times.
        if (nowMs - frozenSince > 8000 && freezeFixes < 4 && currentUrl.isNotEmpty()) {
            freezeFixes++
            frozenSince = nowMs   // restart the next grace period (instead of re-triggering)
            lastFixAt = nowMs
            // -1 never equals a real count, so the next tick counts as movement. The lastFrames >=
            // 0 guards stop that tick from reporting a hiccup or a freeze.
            lastFrames = -1       // wait for movement again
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
            player.stop(); player.setMediaItem(playItem()); player.prepare(); player.playWhenReady = true
            // On the second tunnel freeze a different notice has already been sent, so this one is
            // skipped.
            if (!tunnel || tunnelFreezes < 2) emit("notice", "Bild hing – Sender wird neu geladen …")
        }
    }

    // Looks up the optional FFmpeg extension by reflection.
    private fun ffmpegAvailable(): Boolean =
        try {
            // Any failure, including a missing class, counts as unavailable.
            Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary").getMethod("isAvailable")
                .invoke(null) as Boolean
        } catch (e: Throwable) {
            false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.getBooleanExtra("imptv.openChat", false) == true) {
            openChatPending = true
            // The extra is removed, so this intent opens the chat only once.
            intent.removeExtra("imptv.openChat")
        }
        refreshLauncherTileAfterUpdate()
        // Install the crash reporter before the UI; a pending report is shown first.
        installCrashReporter()
        val recovered = takeCrashReport()
        // buildUi is then deferred to the report's callback instead of running here.
        if (recovered != null) showCrashReport(recovered) { buildUi() }
        if (recovered == null) buildUi()
        setupMediaSession()
    }

}
