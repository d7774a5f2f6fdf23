package tv.ralnetia.app

import android.webkit.WebResourceResponse
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/** A GET the page makes, answered by the app's request interception (called off the main thread, as the WebView does). */
fun AppTest.pageGet(url: String): WebResourceResponse? = call {
    val req = Harness.pageRequest(url)
    val wv = activity.findWebView()
    shadowOf(wv).webViewClient.shouldInterceptRequest(wv, req)
}

fun WebResourceResponse.text() = data.use { it.readBytes().toString(Charsets.UTF_8) }

/** A 127.0.0.1 server that answers every request with [answer]. */
fun serve(answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
    start(java.net.InetAddress.getByName("127.0.0.1"), 0)
}

/** The arguments of the last `window.[fn](…)` call the activity made in the page, or null. */
fun AppTest.jsArgs(fn: String): JSONArray? = scripts().lastOrNull { it.contains("$fn(") }
    ?.let { JSONArray("[" + it.substringAfterLast("$fn(").removeSuffix(")") + "]") }
