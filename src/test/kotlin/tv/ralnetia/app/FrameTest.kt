/*
 * Tests grabbing a frame of the playing video as base64 JPEG (`__helpFrame`) and probing its
 * picture statistics (`__videoProbe`). Both helpers read every script sent so far, so the waits
 * compare counts. Nothing is playing at first, and then a MediaServer stream is played.
 */
package tv.ralnetia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.PixelCopy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameTest : AppTest() {
    /**
     * Takes the first argument of each `__helpFrame(…)` call by wrapping the text between the
     * parentheses in a JSON array.
     */
    private fun frames() = scripts().filter { "__helpFrame(" in it }.map { JSONArray("[" + it.substringAfter("__helpFrame(").dropLast(1) + "]").getString(0) }
    /**
     * Parses the object passed to each `__videoProbe(…)` call.
     */
    private fun probes() = scripts().filter { "__videoProbe(" in it }.map { JSONObject(it.substringAfter("__videoProbe(").dropLast(1)) }

    @Test
    fun frameAndProbeOfTheVideo() = MediaServer().use { s ->
        call { bridge.videoFrame(320, 80) } // nothing plays: the parked video view gives no frame
        call { bridge.videoProbe(true) }
        // With nothing playing, the frame is empty and the probe fails.
        assertTrue(waitFor(5000) { frames() == listOf("") && probes().size == 1 })
        assertFalse(probes()[0].getBoolean("ok"))
        assertTrue(play(s.url("/movie/u/p/1.ts")))
        call { bridge.videoFrame(320, 80) }
        assertTrue(waitFor(10000) { frames().size == 2 })
        val jpeg = Base64.decode(frames()[1], Base64.DEFAULT)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        // The frame is scaled to the requested 320 pixel width.
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        call { bridge.videoProbe(true) } // first probe after a reset: no difference yet
        assertTrue(waitFor(10000) { probes().size == 2 })
        call { bridge.videoProbe(false) }
        assertTrue(waitFor(10000) { probes().size == 3 })
        val (a, b) = probes().drop(1)
        assertTrue(a.getBoolean("ok") && a.has("mean") && a.has("sd"))
        // -1 marks a probe that has no earlier frame to compare with.
        assertEquals(-1.0, a.getDouble("diff"), 0.0)
        // The next probe differs from the first by no more than 0.5.
        assertEquals(0.0, b.getDouble("diff"), 0.5)
    }

    @Test
    fun failedCopyGivesAnEmptyFrame() {
        val bmp = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)
        // A failed PixelCopy result still reports an empty frame and recycles the bitmap.
        instr.runOnMainSync { onFrameCopied(bmp, 80, activity, PixelCopy.ERROR_SOURCE_NO_DATA) }
        assertEquals(listOf(""), frames())
        assertTrue(bmp.isRecycled)
    }
}
