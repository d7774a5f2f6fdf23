/*
 * Tests the list host through the page's request interception. It fetches a provider URL given in
 * the u parameter, maps it to rows when kind is set, and returns it unchanged on /raw. The mock
 * provider answers depending on its action parameter. The second test maps bad addresses and
 * upstream failures to distinct status codes.
 */
package tv.ralnetia.app

import java.net.ServerSocket
import java.net.URLEncoder
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ListTest : AppTest() {
    private val live = """[{"stream_id":5,"name":"Das Erste","stream_icon":"i.png","category_id":"2","epg_channel_id":"ard.de","x":1}]"""
    private val movies = """[{"stream_id":"9","name":"Film (2019)","category_id":"4","rating":"81"}]"""
    /**
     * Unknown actions get a 404 with the body "nope", which must pass through.
     */
    private val server = serve {
        when (it.requestUrl!!.queryParameter("action")) {
            "live" -> MockResponse().setBody(live)
            "movies" -> MockResponse().setBody(movies)
            "html" -> MockResponse().setBody("<html>Wartung</html>")
            else -> MockResponse().setResponseCode(404).setBody("nope")
        }
    }

    @After fun stopServer() = server.shutdown()

    /**
     * The upstream URL is URL-encoded into u, and kind is appended as given.
     */
    private fun list(path: String, action: String?, kind: String = "") = pageGet("http://lists.ralnetia.local$path" +
        (if (action == null) "" else "?u=" + URLEncoder.encode(server.url("/player_api.php?action=$action").toString(), "UTF-8") + kind))!!

    @Test
    fun listsAreMappedToRowsOrPassedThrough() {
        val r = list("/", "live", "&kind=live")
        assertEquals(200, r.statusCode)
        assertEquals("application/x-ndjson", r.mimeType)
        // The live row keeps its six fields and drops the extra x.
        assertEquals("[[5,1,\"Das Erste\",\"i.png\",\"2\",\"ard.de\"]]\n", r.text())
        // The string id "9" becomes 9, the rating 81 becomes 8.1, and the year 2019 is taken from
        // the name.
        assertEquals("[[9,\"Film (2019)\",\"\",\"4\",\"mp4\",2019,8.1,0,\"\"]]\n", list("/", "movies", "&kind=movie").text())
        val raw = list("/raw", "live")
        assertEquals(200, raw.statusCode)
        // /raw returns the provider's body byte for byte.
        assertEquals(live, raw.text())
    }

    @Test
    fun badAddressesAndServersGiveErrorCodes() {
        // A missing u, or a file: URL, is rejected with 400.
        assertEquals(400, list("/", null).statusCode)
        assertEquals(400, pageGet("http://lists.ralnetia.local/raw?u=file%3A%2F%2F%2Fetc%2Fpasswd")!!.statusCode)
        // Binds a free port and closes it at once, so connecting to it fails.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        // An unreachable provider gives 502.
        assertEquals(502, pageGet("http://lists.ralnetia.local/?u=" + URLEncoder.encode("http://127.0.0.1:$closed/player_api.php", "UTF-8"))!!.statusCode)
        // A body that is not a JSON list gives 599.
        assertEquals(599, list("/", "html", "&kind=live").statusCode)
        val missing = list("/", "gone", "&kind=live")
        // The provider's own status and body are passed through.
        assertEquals(404, missing.statusCode)
        assertEquals("nope", missing.text())
    }
}
