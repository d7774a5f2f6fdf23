package tv.ralnetia.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A GET the page makes, answered by the app's request interception (called off the main thread, as the WebView does). */
fun AppTest.pageGet(url: String): WebResourceResponse? = call {
    val req = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val wv = activity.findWebView()
    shadowOf(wv).webViewClient.shouldInterceptRequest(wv, req)
}

fun WebResourceResponse.text() = data.use { it.readBytes().toString(Charsets.UTF_8) }

/** A 127.0.0.1 server that answers every request with [answer]. */
fun serve(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
    start(java.net.InetAddress.getByName("127.0.0.1"), 0)
}

class ProviderTest : AppTest() {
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
        assertEquals("application/json", r.mimeType)
        assertEquals("{\"user_info\":{\"auth\":1}}", r.text())
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.startsWith("TvApp/1.0"))
        assertEquals("okhttp/4.12.0", server.takeRequest().getHeader("User-Agent"))

        assertEquals(200, pageGet(url)!!.statusCode)
        assertEquals("okhttp/4.12.0", server.takeRequest().getHeader("User-Agent"))
        assertEquals(3, server.requestCount)

        assertNull(pageGet(server.url("/index.html").toString()))
        assertEquals(3, server.requestCount)
    }
}
