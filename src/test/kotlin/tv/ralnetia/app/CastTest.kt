package tv.ralnetia.app

import java.net.InetAddress
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CastTest : AppTest() {
    /**
     * Takes the last script firing the named event and reads its second argument as a JSON string
     * literal. For example, __androidPlayerEvent('castResult', "{\"ok\":true}") yields
     * {"ok":true}; it returns null if no such event has fired.
     */
    private fun event(name: String) = scripts().lastOrNull { it.contains("__androidPlayerEvent('$name', ") }
        ?.let { JSONTokener(it.substringAfter("'$name', ").removeSuffix(")")).nextValue() as String }

    @Test
    fun scanFindsRendererAndPlaysAndStops() {
        val tv = serve { request ->
            when (request.path) {
                "/dev.xml" -> MockResponse().setBody("""<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><device>
                    <friendlyName>Test-TV</friendlyName><serviceList>
                    <service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>rc</controlURL></service>
                    <service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>upnp/avt</controlURL></service>
                    </serviceList></device></root>""")
                "/upnp/avt" -> MockResponse()
                else -> MockResponse().setResponseCode(500)
            }
        }
        // reuseAddress is set before bind so port 1900 can be taken. The 10 s timeout keeps the
        // answering thread from waiting forever.
        val ssdp = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 1900)); soTimeout = 10000 }
        val search = arrayOfNulls<String>(1)
        val answer = Thread {
            val p = DatagramPacket(ByteArray(2048), 2048)
            ssdp.receive(p)
            search[0] = String(p.data, 0, p.length)
            val r = "HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\nLOCATION: http://127.0.0.1:${tv.port}/dev.xml\r\n\r\n".toByteArray()
            // The reply goes back to the sender's address, which is the socket scan is listening
            // on.
            ssdp.send(DatagramPacket(r, r.size, p.socketAddress))
        }.apply { start() }
        try {
            // castScan returns at once; the devices arrive later as the castDevices event.
            assertTrue(call { bridge.castScan("127.0.0.1") })
            answer.join(10000)
            assertTrue(search[0]!!.startsWith("M-SEARCH * HTTP/1.1") && search[0]!!.contains("ST: urn:schemas-upnp-org:service:AVTransport:1"))
            assertTrue(waitFor(15000) { event("castDevices") != null })
            val dev = JSONArray(event("castDevices")).getJSONObject(0)
            val id = "http://127.0.0.1:${tv.port}/upnp/avt"
            assertEquals(JSONObject().put("id", id).put("name", "Test-TV").put("ip", "127.0.0.1").toString(), dev.toString())
            // The description fetch is the TV's first recorded request; the SOAP calls follow in
            // order.
            assertEquals("/dev.xml", tv.takeRequest().path)

            call { bridge.castPlay(id, "http://127.0.0.1/live/1.ts", "Titel") }
            assertTrue(waitFor(15000) { event("castResult") != null })
            assertEquals(true, JSONObject(event("castResult")).getBoolean("ok"))
            val set = tv.takeRequest()
            assertEquals("\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\"", set.getHeader("SOAPACTION"))
            val body = set.body.readUtf8()
            assertTrue(body.contains("<CurrentURI>http://127.0.0.1/live/1.ts</CurrentURI>"))
            // The metadata is escaped twice, so the title element shows up with entity-escaped
            // brackets in the body.
            assertTrue(body.contains("&lt;dc:title&gt;Titel&lt;/dc:title&gt;"))
            assertTrue(tv.takeRequest().getHeader("SOAPACTION")!!.endsWith("#Play\""))

            call { bridge.castStop(id) }
            assertTrue(tv.takeRequest().getHeader("SOAPACTION")!!.endsWith("#Stop\""))

            // /gone answers 500, so SetAVTransportURI fails and no Play is sent.
            call { bridge.castPlay("http://127.0.0.1:${tv.port}/gone", "http://127.0.0.1/x.ts", "X") }
            assertTrue(waitFor(15000) { event("castResult")?.contains("false") == true })
            assertEquals("SetAVTransportURI: HTTP 500", JSONObject(event("castResult")).getString("msg"))
        } finally {
            // Freeing port 1900 in finally keeps a failed run from blocking the next one.
            ssdp.close(); tv.shutdown()
        }
    }
}
