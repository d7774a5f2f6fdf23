package tv.ralnetia.app

import android.graphics.Bitmap
import android.util.Base64
import android.view.PixelCopy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FrameTest : AppTest() {
    @Test
    fun copiedFrameGoesToPageAsJpegOrEmpty() {
        val ok = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)
        val bad = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)
        instr.runOnMainSync { onFrameCopied(ok, 80, activity, PixelCopy.SUCCESS) }
        val b64 = scripts().last().substringAfter("window.__helpFrame(\"").substringBefore("\")")
        val jpeg = Base64.decode(b64, Base64.NO_WRAP)
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        instr.runOnMainSync { onFrameCopied(bad, 80, activity, PixelCopy.ERROR_SOURCE_NO_DATA) }
        assertEquals("window.__helpFrame && window.__helpFrame(\"\")", scripts().last())
        assertTrue(ok.isRecycled && bad.isRecycled)
    }
}
