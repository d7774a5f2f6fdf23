/*
 * Tests multi-view: two slots play next to the main video, which stops, and only one slot at a
 * time has sound. Closing all slots removes their views. Players are found by walking the view
 * tree from the decor view, and slot volumes are read on the main thread.
 */
package tv.ralnetia.app

import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MultiViewTest : AppTest() {
    /**
     * Matches the start of a `__androidMv` event for slot i.
     */
    private fun mvSent(i: Int, ev: String) = scripts().any { "__androidMv({\"i\":$i,\"ev\":\"$ev\"" in it }
    /**
     * Collects every PlayerView depth-first; the main one comes first.
     */
    private fun playerViews(v: View = activity.window.decorView): List<PlayerView> =
        if (v is PlayerView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { playerViews(g.getChildAt(it)) } } ?: emptyList()
    /** Volumes of the slots' players (the main video view comes first). */
    private fun volumes(): List<Float> { var v = listOf<Float>(); instr.runOnMainSync { v = playerViews().drop(1).mapNotNull { it.player?.volume } }; return v }

    @Test
    fun slotsPlayWithOneAudibleAndCloseAll() = MediaServer().use { s ->
        assertTrue(play(s.url("/movie/u/p/1.ts")))
        // Slot 0 covers the top left quarter and slot 1 the top right quarter.
        call { bridge.mvOpen(0, s.url("/live/u/p/1.ts"), 0.0, 0.0, 0.5, 0.5) }
        call { bridge.mvOpen(1, s.url("/live/u/p/2.ts"), 0.5, 0.0, 0.5, 0.5) }
        assertTrue(waitFor(20000) { mvSent(0, "ready") && mvSent(1, "ready") })
        assertFalse(bridge.isPlaying()) // the main playback stopped for the slots
        assertEquals(listOf(1f, 0f), volumes()) // slot 0 is audible at first
        // Switching audio to slot 1 mutes slot 0.
        call { bridge.mvAudio(1) }
        assertTrue(waitFor(5000) { volumes() == listOf(0f, 1f) })
        call { bridge.mvCloseAll() }
        // Only the main video view remains.
        assertTrue(waitFor(5000) { playerViews().size == 1 })
    }
}
