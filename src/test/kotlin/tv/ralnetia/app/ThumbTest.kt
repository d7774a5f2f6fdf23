/*
 * Checks the thumbnail address the request interception serves. The address names the source image
 * in u and the width in w. The answer is the image scaled to that width as JPEG, served from a
 * cache on repeated requests, or a 404 when the source is not an image or u is absent.
 */
package tv.ralnetia.app

import android.graphics.BitmapFactory
import java.net.URLEncoder
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Native graphics mode lets BitmapFactory really decode the returned JPEG.
 */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ThumbTest : AppTest() {
    /**
     * A 400×200 PNG made with the JVM's ImageIO.
     */
    private val png = java.io.ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    private val server = serve {
        if (it.path == "/poster.png") MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
        else MockResponse().setBody("kein Bild")
    }

    @After fun stopServer() = server.shutdown()

    private fun thumb(path: String) =
        pageGet("http://thumbs.ralnetia.local/?u=" + URLEncoder.encode(server.url(path).toString(), "UTF-8") + "&w=100")!!

    @Test
    fun imagesAreScaledCachedAndBrokenOnesAre404() {
        val r = thumb("/poster.png")
        assertEquals(200, r.statusCode)
        assertEquals("image/jpeg", r.mimeType)
        val bytes = r.data.use { it.readBytes() }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(100, bmp.width)
        // A 400×200 image scaled to width 100 keeps its aspect ratio, so its height is 50.
        assertEquals(50, bmp.height)

        val again = thumb("/poster.png").data.use { it.readBytes() }
        assertEquals(bytes.toList(), again.toList())
        // The second fetch gives identical bytes without a second server request.
        assertEquals(1, server.requestCount)

        assertEquals(404, thumb("/broken.png").statusCode)
        assertEquals(404, pageGet("http://thumbs.ralnetia.local/?w=100")!!.statusCode)
    }
}
