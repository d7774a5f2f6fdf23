/*
 * Checks that the app's request interception forwards a player_api call to the provider, retries
 * with another User-Agent after a 403 and keeps using that one, and lets other URLs through
 * untouched.
 */
package tv.ralnetia.app

import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProviderTest : AppTest() {
    /**
     * The server refuses any User-Agent beginning with TvApp/1.0 with 403 and answers every other
     * one with a small JSON body.
     */
    private val server = serve {
        if (it.getHeader("User-Agent")!!.startsWith("TvApp/1.0")) MockResponse().setResponseCode(403)
        else MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody("{\"user_info\":{\"auth\":1}}")
    }

    @After fun stopServer() = server.shutdown()

    @Test
    fun providerCallFallsBackOn403AndRemembersTheIdentity() {
        val url = server.url("/player_api.php?username=a&password=b").toString()
        val r = pageGet(url)!!
        assertEquals(200, r.statusCode)
        // The server sends a charset parameter, but the page receives the bare MIME type.
        assertEquals("application/json", r.mimeType)
        assertEquals("{\"user_info\":{\"auth\":1}}", r.text())
        // takeRequest returns the recorded requests in order, so the first is the refused one and
        // the second is the retry.
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.startsWith("TvApp/1.0"))
        assertEquals("okhttp/4.12.0", server.takeRequest().getHeader("User-Agent"))

        assertEquals(200, pageGet(url)!!.statusCode)
        assertEquals("okhttp/4.12.0", server.takeRequest().getHeader("User-Agent"))
        assertEquals(3, server.requestCount)

        // A null result leaves the URL to the WebView's own loading, and the request count staying
        // at 3 shows that nothing reached the server.
        assertNull(pageGet(server.url("/index.html").toString()))
        assertEquals(3, server.requestCount)
    }
}
