/*
 * Checks audio track listing, switching by index and by name, and the choice by preferred
 * language, using the MediaServer default stream with a German and an English track.
 */
package tv.ralnetia.app

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackTest : AppTest() {
    private fun audio() = JSONArray(call { bridge.tracks("audio") })
    /**
     * Returns the index of the selected audio track, or null when none is marked selected.
     */
    private fun selected(): Int? = audio().let { a -> (0 until a.length()).firstOrNull { a.getJSONObject(it).getBoolean("selected") } }

    @Test
    fun audioTracksAreListedSwitchedAndPickedByLanguage() = MediaServer().use { s ->
        val url = s.url("/movie/u/p/1.ts")
        // Spaces, case and empty items in the list are ignored, so the preference is German, track
        // 0.
        call { bridge.setAudioLangs(" DE, ,") }
        assertTrue(play(url))
        assertTrue(waitFor(5000) { selected() == 0 })
        val a = audio()
        assertEquals(listOf("Deutsch", "Englisch"), (0 until a.length()).map { a.getJSONObject(it).getString("name") })
        assertTrue(call { bridge.selectTrack("audio", 1) })
        assertTrue(waitFor(5000) { selected() == 1 })
        // Indices outside 0..1, such as 2 and -1, are refused with false.
        assertFalse(call { bridge.selectTrack("audio", 2) })
        assertFalse(call { bridge.selectTrack("audio", -1) })
        // nextAudio moves from track 1 back to track 0 and returns that track's name.
        assertEquals("Deutsch", call { bridge.nextAudio() })
        assertTrue(waitFor(5000) { selected() == 0 })
        // applyPrefs selects the audio track by its name.
        call { bridge.applyPrefs("Englisch", "") }
        assertTrue(waitFor(5000) { selected() == 1 })
        assertEquals("", call { bridge.nextSubtitle() }) // no subtitles in the stream
        call { bridge.setAudioLangs("de") }
        assertTrue(play(url))
        assertTrue(waitFor(5000) { selected() == 0 })
        call { bridge.setAudioLangs("en") }
        assertTrue(play(url))
        assertTrue(waitFor(5000) { selected() == 1 })
    }
}
