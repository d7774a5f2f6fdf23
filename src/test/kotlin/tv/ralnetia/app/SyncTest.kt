/*
 * Tests the PTS probe, in which SyncTap mirrors a live stream, tracks its PTS and the end of its
 * range, and prepares jumps. The first test goes through the bridge against a throttled server
 * that serves the stream once. The second drives SyncTap directly and checks, for each target from
 * 10 000 to 14 000, that a jump starts at the chunk before the one holding the target frame.
 */
package tv.ralnetia.app

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : AppTest() {
    @Test
    fun probeReportsStreamPtsAndJumps() = MediaServer(TsMaker.make(30, 10_000), once = true, bytesPer20Ms = 4000).use { s ->
        try {
            call { bridge.setPtsProbe(true) }
            assertTrue(play(s.url("/live/u/p/1.ts")))
            assertTrue(SyncTap.active)
            assertTrue(waitFor(10000) { bridge.streamPtsMs() > 0 })
            val pts = bridge.streamPtsMs()
            // The reported PTS should equal the 10 000 ms start offset plus the position, within 1
            // s.
            assertEquals(10_000 + bridge.position() * 1000, pts, 1000.0)
            assertTrue(waitFor(20000) { bridge.syncRange1() == 39_960.0 }) // the last video PTS
            val n = scripts().size
            assertTrue(call { bridge.syncJump(25_000.0) })
            // A 'time' report after index n shows the page was updated after the jump, and the PTS
            // must then lie near 25 000.
            assertTrue(waitFor(20000) { sent("'time'", n) && bridge.streamPtsMs() in 22_000.0..27_000.0 })
            call { bridge.setPtsProbe(false) }
            assertEquals(-1.0, bridge.streamPtsMs(), 0.0)
        } finally { SyncTap.stop() }
    }

    @Test
    fun tapParsesPtsAcrossChunksAndJumpsOneChunkBefore() = MediaServer(TsMaker.make(4, 10_000), once = true, bytesPer20Ms = 1000).use { s ->
        try {
            val ts = TsMaker.make(4, 10_000)
            SyncTap.start(s.url("/live/u/p/2.ts"), DefaultHttpDataSource.Factory())
            assertTrue(waitFor(20000) { SyncTap.lastPts == 13_960.0 })
            // the mirror's chunks in order (one per read), as its first reader gets them
            val first = SyncTap.Source().apply { open(DataSpec(SyncTap.uri())) }
            val chunks = mutableListOf<ByteArray>()
            // Reads with a 64 KiB buffer until all bytes of ts are collected, keeping each read as
            // one chunk.
            while (chunks.sumOf { it.size } < ts.size) ByteArray(1 shl 16).let { chunks += it.copyOf(first.read(it, 0, it.size)) }
            // expected PTS of each chunk: its first video PES start, a packet counting in the chunk where it ends
            val ends = chunks.runningFold(0) { a, c -> a + c.size }
            val pts = DoubleArray(chunks.size) { -1.0 }
            var frame = 0
            // Steps through 188-byte packets and picks those whose header bytes mark the start of
            // a video PES; each such frame is 40 ms after the one before.
            for (o in ts.indices step 188) if (ts[o + 1].toInt() and 0x5F == 0x41 && ts[o + 2].toInt() == 0) {
                val k = ends.indexOfLast { it <= o + 187 }
                if (pts[k] < 0) pts[k] = 10_000.0 + 40 * frame
                frame++
            }
            for (target in 10_000..14_000 step 40) {
                // want is the index of the first chunk whose PTS is at least the target, minus one
                // and floored at 0, or the last chunk minus one when none qualifies. Chunks
                // without a frame start keep -1 and never qualify. A target of 10 000 gives max(0,
                // 0 - 1) = 0.
                val want = maxOf(0, pts.indexOfFirst { it >= target }.let { if (it < 0) chunks.size - 1 else it } - 1)
                val src = SyncTap.Source().apply { open(DataSpec(SyncTap.prepareJump(target.toDouble())!!)) }
                val got = ByteArray(1 shl 16).let { it.copyOf(src.read(it, 0, it.size)) }
                // The first read after the jump is compared by content with the recorded chunks to
                // find which one the jump started at.
                assertEquals("target $target", want, chunks.indexOfFirst { it.contentEquals(got) })
            }
        } finally { SyncTap.stop() }
    }
}
