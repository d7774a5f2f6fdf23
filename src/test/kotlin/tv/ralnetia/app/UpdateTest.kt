/*
 * Tests the update download through the bridge. The download follows a redirect and reports
 * progress to the page as __androidUpdate scripts. When complete, it starts an install intent for
 * a FileProvider content URI that serves the same bytes. A short file or an HTTP error ends in an
 * "error" report instead, and no installer starts.
 */
package tv.ralnetia.app

import android.content.Intent
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 12: downloadUpdate → progress → install intent for the file shared by the FileProvider. */
class UpdateTest : AppTest() {
    /**
     * A 300 000-byte pattern, so the copy served back can be compared byte for byte.
     */
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val server = serve { request ->
        when (request.path) {
            "/latest/app.apk" -> MockResponse().setResponseCode(302).setHeader("Location", "/files/app.apk")
            "/files/app.apk" -> MockResponse().setBody(Buffer().write(apk))
            "/small.apk" -> MockResponse().setBody(Buffer().write(apk.copyOf(50_000)))
            else -> MockResponse().setResponseCode(404)
        }
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Turns each script of the form __androidUpdate("state", number, "text") into a triple and
     * drops all other scripts.
     */
    private fun updates() = scripts().mapNotNull { s ->
        Regex("__androidUpdate\\(\"(\\w+)\", (\\d+), (\".*\")\\)$").find(s)?.groupValues?.let { Triple(it[1], it[2].toInt(), it[3]) }
    }
    /**
     * Counts the earlier reports so that only reports made after this call can end the wait; it
     * returns the newest one.
     */
    private fun download(path: String, end: String): Triple<String, Int, String> {
        val n = updates().size
        call { bridge.downloadUpdate("http://127.0.0.1:${server.port}$path") }
        assertTrue(waitFor(20000) { updates().drop(n).any { it.first == end } })
        return updates().last()
    }
    /**
     * Drains the started activities until a VIEW intent turns up, or returns null when there is
     * none.
     */
    private fun installIntent() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    @Test
    fun downloadFollowsRedirectAndOpensInstallerOnSharedFile() {
        assertEquals("installing", download("/latest/app.apk", "installing").first)
        val progress = updates().filter { it.first == "progress" }.map { it.second }
        // There must be more than one progress report, the values must never go down, and the last
        // must be 100.
        assertTrue(progress.toString(), progress.size > 1 && progress == progress.sorted() && progress.last() == 100)
        val intent = installIntent()!!
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = intent.data!!
        assertEquals("content", uri.scheme)
        assertEquals("tv.ralnetia.app.updates", uri.authority)
        val served = app.contentResolver.openInputStream(uri)!!
        assertArrayEquals(apk, served.readBytes())
        runCatching { served.close() } // Robolectric's fd interceptor fails here on Java 17 without --add-opens java.base/java.io

    }

    @Test
    fun shortFileOrHttpErrorEndsInError() {
        // The 50 000-byte file ends in an error whose text contains "unvollständig", and a 404
        // ends in one naming the status.
        assertTrue(download("/small.apk", "error").third.contains("unvollständig"))
        assertTrue(download("/missing.apk", "error").third.contains("HTTP 404"))
        assertNull(installIntent())
    }
}
