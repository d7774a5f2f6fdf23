/*
 * Drives the player through the page bridge against local test servers and checks what it reports
 * back to the page, for four cases: a ten-second movie, a missing stream, an unseekable live
 * stream and a sliding HLS playlist. Each test starts playback with play, then polls with waitFor
 * on the bridge getters or on sent, which looks for an event among the scripts the activity ran in
 * the page. Commands go through call, while the getters are read directly.
 */
package tv.ralnetia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Test

class PlaybackTest : AppTest() {
    @Test
    fun movieReportsEventsSeeksEndsAndStops() = MediaServer(TsMaker.make(10)).use { s ->
        assertTrue(play(s.url("/movie/u/p/1.ts")))
        // Each event text must appear in a script the activity sent, and the same text is the
        // assertion message, so a failure names the missing event.
        for (ev in listOf("'buffer', true", "'buffer', false", "'ready', null", "'frame', null")) assertTrue(ev, sent(ev))
        assertEquals(10.0, bridge.duration(), 0.5)
        assertTrue(bridge.isPlaying())
        val p = bridge.position()
        // The position is captured first so that the wait proves playback advances by more than
        // half a second, not merely that the position is above zero.
        assertTrue(waitFor(10000) { bridge.position() > p + 0.5 })
        call { bridge.seekTo(6.0) }
        assertTrue(waitFor(10000) { bridge.position() in 6.0..8.0 })
        call { bridge.seekBy(-100.0) } // before the start: clamped to 0
        assertTrue(waitFor(10000) { bridge.position() < 1.5 && bridge.isPlaying() })
        // Seeking to 9.5 s in the 10 s stream leaves about half a second to play, so the end event
        // follows soon and playback stops by itself.
        call { bridge.seekTo(9.5) }
        assertTrue(waitFor(10000) { sent("'end', null") })
        assertFalse(bridge.isPlaying())
        call { bridge.stop() }
        // After stop, both position and duration must fall to exactly 0.
        assertTrue(waitFor(5000) { bridge.position() == 0.0 && bridge.duration() == 0.0 })
        assertFalse(bridge.isPlaying())
    }

    @Test
    fun missingStreamReportsError() = MediaServer().use { s ->
        call { bridge.open(s.url("/movie/u/p/missing.ts"), 0.0, 0.0, 1.0, 1.0) }
        // the player retries ten times over about 35 s: the clock runs faster here
        assertTrue(waitFor(60000) { Harness.idleMain(300); sent("'error', \"ERROR_CODE_IO_BAD_HTTP_STATUS") })
        assertFalse(sent("'ready'"))
    }

    @Test
    fun liveStreamIsNotSeekableAndCountsItsDelay() = MediaServer(TsMaker.make(30), live = true).use { s ->
        assertTrue(play(s.url("/live/u/p/1.ts")))
        assertEquals(0.0, bridge.duration(), 0.0)
        assertTrue(waitFor(10000) { bridge.position() > 1.0 })
        call { bridge.seekTo(0.0) } // a live stream that cannot seek ignores it
        waitFor(1000) { false }
        assertTrue(bridge.position() > 1.0)
        call { bridge.toggle() }
        assertTrue(waitFor(10000) { !bridge.isPlaying() && bridge.liveBehindMs() > 1500 })
        assertFalse(call { bridge.liveCatchUp() }) // nothing to catch up to in an unseekable stream
        call { bridge.toggle() }
        assertTrue(waitFor(10000) { bridge.isPlaying() })
        assertTrue(bridge.liveBehindMs() > 1000)
    }

    @Test
    fun hlsLivePlaylistPlays() {
        var refreshes = 0 // each playlist request slides the live window by one 2 s segment
        val s = serve { r ->
            val name = r.path!!.substringAfterLast('/')
            // Each playlist request lists five 2 s segments starting at the current value of
            // refreshes, then increments it: the first request gives 0.ts to 4.ts with media
            // sequence 0, and the second gives 1.ts to 5.ts. Segment N is built with an offset of
            // 10 000 + N·2000, so 3.ts gets 16 000.
            if (name.endsWith(".m3u8")) MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$refreshes\n" +
                    (refreshes until refreshes + 5).joinToString("") { "#EXTINF:2.0,\n$it.ts\n" }.also { refreshes++ })
            else MockResponse().setHeader("Content-Type", "video/mp2t")
                .setBody(Buffer().write(TsMaker.make(2, 10_000L + name.removeSuffix(".ts").toLong() * 2000)))
        }
        // The finally block shuts the server down even when an assertion fails.
        try {
            assertTrue(play("http://127.0.0.1:${s.port}/hls/news.m3u8"))
            assertTrue(sent("'ready', null"))
            assertTrue(bridge.isPlaying())
        } finally { s.shutdown() }
    }
}
