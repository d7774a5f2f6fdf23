package tv.ralnetia.app

import android.graphics.Bitmap
import android.util.Base64
import android.view.PixelCopy
import java.io.ByteArrayOutputStream

/**
 * PixelCopy result of grabVideoFrame: on success the frame goes to the page as Base64 JPEG at
 * [quality], otherwise as "". The bitmap is recycled either way.
 */
fun onFrameCopied(bmp: Bitmap, quality: Int, activity: MainActivity, result: Int) {
    val b64 = try {
        if (result != PixelCopy.SUCCESS) "" else ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (_: Throwable) { "" }
    bmp.recycle()
    activity.frameDone(b64)
}
