/*
 * Runs up to four small media3 players as PlayerView children of a shared FrameLayout. Each slot
 * is built on first open and kept for reuse until closeAll. Callers give positions as fractions of
 * the parent size, and open and rect turn them into pixel margins and sizes. The `audio` index is
 * shared state read by both open and setAudio, so only one slot plays at full volume. close only
 * stops playback, while closeAll releases the players and removes their views.
 */
package tv.ralnetia.app

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONObject

/*
 * Multi-view: up to 4 independent players laid over the main one, each
 * with its own media3 instance fed by the shared HTTP data source factory.
 *
 *  - Players are added directly below the `below` view in the parent.
 *  - One AUDIBLE slot; the others are muted.
 *    setAudio() grants audio to one; rect() repositions without
 *    stopping.
 *  - pause()/resume() stop and restart every open slot.
 *  - Per-slot events (buffer/ready/frame/error/end) are sent as JSON
 *    through `send`.
 */
class MultiView(
    private val ctx: Context,
    private val root: FrameLayout,
    private val http: DefaultHttpDataSource.Factory,
    private val below: () -> View?,
    private val send: (String) -> Unit,
) {
    /**
     * Index is the slot number callers pass. Null means no player has been built for that slot
     * yet.
     */
    private val slots = arrayOfNulls<Slot>(4)
    /**
     * Slot that gets volume 1. It starts at 0, so slot 0 is audible until setAudio is called, and
     * a value outside 0..3 leaves every slot muted.
     */
    private var audio = 0

    private class Slot(val player: ExoPlayer, val view: PlayerView) {
        /**
         * An empty string marks the slot as closed. rect, pause, resume and active all skip slots
         * whose url is empty.
         */
        var url: String = ""
    }

    /**
     * A slot that was built and then closed does not count.
     */
    val active: Boolean get() = slots.any { it != null && it.url.isNotEmpty() }

    /**
     * Produces JSON such as {"i":2,"ev":"ready","info":""}. Any exception from building the JSON
     * or from send is swallowed, so it does not escape the player listener.
     */
    private fun event(i: Int, ev: String, info: String = "") {
        try { send(JSONObject().put("i", i).put("ev", ev).put("info", info).toString()) } catch (t: Throwable) { }
    }

    /**
     * Returns the stored slot, or builds and stores a new one. The array access is unchecked here,
     * so open range-checks the index before calling.
     */
    private fun slot(index: Int): Slot {
        slots[index]?.let { return it }
        // The load control below buffers 8 to 20 s and starts playback after 1.5 s (3 s after a
        // rebuffer), with a 12 MiB byte target.
        val rf = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // small buffer — these are small players; we want fast start.
        val lc = DefaultLoadControl.Builder()
            .setBufferDurationsMs(8_000, 20_000, 1_500, 3_000)
            .setTargetBufferBytes(12 * 1024 * 1024)
            .build()
        val track = DefaultTrackSelector(ctx).apply {
            // Caps track selection at 1920x1080 even when a stream offers larger renditions.
            setParameters(buildUponParameters().setMaxVideoSize(1920, 1080))
        }
        // Wrapping the shared HTTP factory in DefaultDataSource also lets non-HTTP URIs load. The
        // policy sets a minimum of 6 retries per load.
        val msf = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, http), DefaultExtractorsFactory())
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
        val player = ExoPlayer.Builder(ctx, rf)
            .setTrackSelector(track)
            .setMediaSourceFactory(msf)
            .setLoadControl(lc)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        val pv = PlayerView(ctx)
        pv.useController = false
        pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        pv.setShutterBackgroundColor(Color.BLACK)
        pv.setKeepContentOnPlayerReset(false)
        pv.player = player
        pv.isFocusable = false
        // The view stays hidden at 1x1 until place gives it a real size.
        pv.visibility = View.GONE
        // insert immediately below the `below` view (child order = z-order)
        val mainIdx = below()?.let { root.indexOfChild(it) } ?: -1
        // indexOfChild returns -1 when `below` is missing or not a child, so the view is appended
        // on top instead.
        if (mainIdx >= 0) root.addView(pv, mainIdx, FrameLayout.LayoutParams(1, 1))
        else root.addView(pv, FrameLayout.LayoutParams(1, 1))
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> event(index, "ready")
                    Player.STATE_BUFFERING -> event(index, "buffer")
                    Player.STATE_ENDED -> event(index, "end")
                }
            }
            override fun onRenderedFirstFrame() { event(index, "frame") }
            override fun onPlayerError(error: PlaybackException) {
                // A live stream that fell behind the window is restarted at its default position
                // instead of reporting an error.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition(); player.prepare(); return
                }
                event(index, "error", error.errorCodeName)
            }
        })
        val s = Slot(player, pv); slots[index] = s; return s
    }

    private fun place(view: View, x: Double, y: Double, w: Double, h: Double) {
        // Falls back to the screen size before the first layout pass, while root still reports 0.
        val pw = if (root.width > 0) root.width else ctx.resources.displayMetrics.widthPixels
        val ph = if (root.height > 0) root.height else ctx.resources.displayMetrics.heightPixels
        // For example, x=0.5 and w=0.25 on a 1920-wide parent give leftMargin 960 and width 480.
        // coerceAtLeast turns a zero size into 1.
        view.layoutParams = FrameLayout.LayoutParams((pw * w).toInt().coerceAtLeast(1), (ph * h).toInt().coerceAtLeast(1)).apply {
            leftMargin = (pw * x).toInt(); topMargin = (ph * y).toInt()
        }
        view.visibility = View.VISIBLE
    }

    fun open(i: Int, url: String, x: Double, y: Double, w: Double, h: Double) {
        // Out-of-range indexes are ignored. Opening an already open slot replaces its media and
        // restarts playback.
        if (i !in 0..3) return
        val s = slot(i)
        place(s.view, x, y, w, h); s.url = url
        s.player.volume = if (i == audio) 1f else 0f
        s.player.setMediaItem(MediaItem.fromUri(url))
        s.player.prepare(); s.player.playWhenReady = true
    }
    fun rect(i: Int, x: Double, y: Double, w: Double, h: Double) {
        // Slots that are out of range, never built or closed are left untouched.
        val s = slots.getOrNull(i) ?: return
        if (s.url.isNotEmpty()) place(s.view, x, y, w, h)
    }
    fun close(i: Int) {
        val s = slots.getOrNull(i) ?: return
        s.url = ""
        try { s.player.stop(); s.player.clearMediaItems() } catch (t: Throwable) { }
        s.view.visibility = View.GONE
        // slot stays alive for reuse; closeAll releases it
    }
    fun setAudio(i: Int) { audio = i; slots.forEachIndexed { k, s -> s?.player?.volume = if (k == i) 1f else 0f } }
    fun closeAll() {
        for (k in slots.indices) {
            val s = slots[k] ?: continue
            // The slot is cleared before the teardown steps, so a failure in any of them still
            // leaves the slot empty.
            slots[k] = null
            try { s.view.player = null } catch (t: Throwable) { }
            try { s.player.release() } catch (t: Throwable) { }
            try { root.removeView(s.view) } catch (t: Throwable) { }
        }
    }
    /**
     * Only clears playWhenReady, so the position is kept, but resume then jumps to the default
     * position.
     */
    fun pause() { slots.forEach { it?.let { s -> if (s.url.isNotEmpty()) s.player.playWhenReady = false } } }
    fun resume() {
        // restart: seek-to-default + prepare (live reset)
        slots.forEach { it?.let { s -> if (s.url.isNotEmpty()) { try { s.player.seekToDefaultPosition(); s.player.prepare(); s.player.playWhenReady = true } catch (t: Throwable) { } } } }
    }
}
