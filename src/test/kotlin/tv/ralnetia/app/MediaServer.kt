package tv.ralnetia.app

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The provider's stream server on 127.0.0.1: [ts] on every path, 404 on paths with "missing".
 * [live]: sent without a length, as live streams are; [once]: later requests get 404;
 * [bytesPer20Ms]: throttled.
 */
class MediaServer(private val ts: ByteArray = TsMaker.make(), private val live: Boolean = false,
                  private val once: Boolean = false, private val bytesPer20Ms: Long = 0) : AutoCloseable {
    private var served = 0
    private val server = serve { request ->
        if ("missing" in request.path!! || (once && served++ > 0)) MockResponse().setResponseCode(404)
        else MockResponse().setHeader("Content-Type", "video/mp2t").apply {
            if (live) setChunkedBody(Buffer().write(ts), 8192) else setBody(Buffer().write(ts))
            if (bytesPer20Ms > 0) throttleBody(bytesPer20Ms, 20, TimeUnit.MILLISECONDS)
        }
    }

    fun url(path: String) = "http://127.0.0.1:${server.port}$path"
    override fun close() = server.shutdown()
}

/** Whether the page got `__androidPlayerEvent(<args>` (e.g. "'ready', null"). */
fun AppTest.sent(args: String, from: Int = 0) = scripts().drop(from).any { "__androidPlayerEvent($args" in it }

/** Opens [url] in the video area as the page does; true once it plays ('time' events). */
fun AppTest.play(url: String): Boolean {
    val n = scripts().size
    call { bridge.open(url, 0.0, 0.0, 1.0, 1.0) }
    return waitFor(20000) { sent("'time'", n) }
}
