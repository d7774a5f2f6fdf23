/*
 * Provides a do-nothing playback engine: control calls return at once, queries give fixed empty or
 * zero values, and available and active stay false. Its only state is one hidden view, created on
 * the first view() call and reused afterwards.
 */
package tv.ralnetia.app

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * Platzhalter ohne VLC: stellt die Schnittstelle bereit, alle Aufrufe sind wirkungslos
 * und available bleibt false.
 */
class VlcEngine(private val ctx: Context, emit: (String, Any) -> Unit) {
    val available: Boolean get() = false
    val active: Boolean get() = false

    private var layout: View? = null

    /**
     * The first call adds a GONE 1x1 view at index 0, behind root's other children; later calls
     * return that same view even for another root.
     */
    fun view(root: FrameLayout): View = layout ?: View(ctx).also {
        it.visibility = View.GONE
        root.addView(it, 0, FrameLayout.LayoutParams(1, 1))
        layout = it
    }

    fun open(u: String, isLive: Boolean, bufferMode: String) {}
    fun pause() {}
    fun stop() {}
    fun toggle() {}
    fun seekTo(seconds: Double) {}
    fun seekBy(seconds: Double) {}
    fun setResize(mode: String) {}
    /**
     * Returns an empty list as the text "[]".
     */
    fun tracks(kind: String): String = "[]"
    fun selectTrack(kind: String, index: Int): Boolean = false
    fun nextSubtitle(): String = ""
    fun nextAudio(): String = ""
    fun isPlaying(): Boolean = false
    fun playingNow(): Boolean = false
    fun position(): Double = 0.0
    fun duration(): Double = 0.0
    fun bitrate(): Long = 0L
    fun release() {}
}
