/*
 * Checks that player settings set through the bridge take effect inside MainActivity, whose
 * private fields it reads by reflection. The settings covered are the buffer size, which rebuilds
 * the player, the live engine with its fallback, quiet mode, which thins out 'time' reports,
 * tunneling with its broken mark, and the stall time.
 */
package tv.ralnetia.app

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T
    /**
     * Reads the track selector's tunneling flag on the main thread and passes it out through a
     * local variable.
     */
    private fun tunneling(): Boolean { var t = false; instr.runOnMainSync { t = field<DefaultTrackSelector>("trackSelector").parameters.tunnelingEnabled }; return t }

    @Test
    fun bufferRebuildsThePlayerLiveEngineFallsBackAndQuietThinsTime() = MediaServer(TsMaker.make(30), live = true).use { s ->
        val old = field<ExoPlayer>("player")
        call { bridge.setBuffer("large") }
        assertEquals("large", bridge.getBuffer())
        assertTrue(waitFor(5000) { field<ExoPlayer>("player") !== old })
        // The rebuilt player must also be the one attached to the player view.
        instr.runOnMainSync { assertSame(field<ExoPlayer>("player"), field<PlayerView>("playerView").player) }
        call { bridge.setLiveEngine("vlc") }
        assertEquals("vlc", bridge.getLiveEngine())
        assertTrue(play(s.url("/live/u/p/1.ts"))) // VLC is not available: the new ExoPlayer plays it
        call { bridge.setQuiet(true) } // 'time' only every 5 s
        val n = scripts().size
        // Waits 2 s of wall time; with reports every 5 s, at most one 'time' report may appear in
        // that span.
        waitFor(2000) { false } // at most 4 s on the app's clock
        assertTrue(scripts().drop(n).count { "'time'" in it } <= 1)
        call { bridge.setQuiet(false) }
        // Once quiet mode is off, 'time' reports come often enough for four to arrive within 5 s.
        assertTrue(waitFor(5000) { scripts().drop(n).count { "'time'" in it } >= 4 })
        call { bridge.setBuffer("huge") }
        // Unknown values fall back to defaults: "huge" is stored as "normal", and below "mpv"
        // becomes "exo".
        assertEquals("normal", bridge.getBuffer())
        call { bridge.setLiveEngine("mpv") }
        assertEquals("exo", bridge.getLiveEngine())
    }

    @Test
    fun tunnelAndStallSettings() {
        assertEquals("auto", bridge.getTunnel())
        assertTrue(tunneling())
        call { bridge.setTunnel("off") }
        assertEquals("off", bridge.getTunnel())
        assertTrue(waitFor(3000) { !tunneling() })
        app.getSharedPreferences("imptv_native", 0).edit().putString("tunnel", "auto").putBoolean("tunnelBroken", true).commit()
        assertEquals("broken", bridge.getTunnel())
        call { bridge.setTunnel("on") } // anything but "off" is auto, and clears the broken mark
        assertEquals("auto", bridge.getTunnel())
        assertTrue(waitFor(3000) { tunneling() })
        call { bridge.setStallMs(100) }
        // The stall time is clamped to the range 500 to 5000 ms, so 100 becomes 500 and 60000
        // becomes 5000.
        assertEquals(500L, field<Long>("stallMs"))
        call { bridge.setStallMs(60000) }
        assertEquals(5000L, field<Long>("stallMs"))
    }
}
