/*
 * Finds DLNA renderers and drives their AVTransport service. scan sends one SSDP search, gathers
 * LOCATION headers until replies stop, and turns each description into a device through describe.
 * play and stop then send SOAP actions through soap to the control URL that scan reported as "id",
 * so that string alone identifies the device between calls. Each public call does its network work
 * on a new thread, and play and scan call back on that thread.
 */
package tv.ralnetia.app

import android.content.Context
import android.util.Xml
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Casting to a TV that is a DLNA/UPnP media renderer: SSDP search for AVTransport, the device
 * description for name and control URL, then SOAP calls to that control URL. The control URL is
 * the device id the page gets. All network work runs on its own thread.
 */
object TvCast {
    /**
     * Used as the SSDP search target, as the SOAP action namespace and in the SOAPACTION header.
     */
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"

    /** Searches [ip] (blank: the SSDP multicast group) and hands [cb] a JSON array of {id, name, ip}. */
    fun scan(ctx: Context, ip: String, cb: (String) -> Unit) {
        Thread {
            val found = JSONArray()
            // A set, so a renderer that answers several times is described once; insertion order
            // keeps the devices in the order their first replies came in.
            val locations = LinkedHashSet<String>()
            try {
                DatagramSocket().use { sock ->
                    sock.soTimeout = 2500
                    // A blank ip multicasts to the group; a given ip gets the same datagram by
                    // unicast, though the HOST header still names the group.
                    val to = InetAddress.getByName(ip.ifBlank { "239.255.255.250" })
                    val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $AVT\r\n\r\n").toByteArray()
                    sock.send(DatagramPacket(msg, msg.size, to, 1900))
                    val buf = ByteArray(2048)
                    while (true) {
                        val p = DatagramPacket(buf, buf.size)
                        // The 2.5 s timeout applies to each receive, so the search ends only after
                        // 2.5 s with no reply at all.
                        try { sock.receive(p) } catch (_: SocketTimeoutException) { break }
                        // Only p.length bytes are read, so a shorter reply never picks up
                        // leftovers of a longer one in the reused buffer; only the first LOCATION
                        // line of each reply counts.
                        Regex("(?im)^location:\\s*(\\S+)").find(String(p.data, 0, p.length))
                            ?.let { locations.add(it.groupValues[1]) }
                    }
                }
            } catch (_: Throwable) {}
            for (loc in locations) {
                try {
                    // A description without an AVTransport control URL, or one that fails to load
                    // or parse, drops only that device.
                    val dev = describe(loc) ?: continue
                    found.put(JSONObject().put("id", dev.second).put("name", dev.first).put("ip", URL(loc).host))
                } catch (_: Throwable) {}
            }
            // Always called, with "[]" when nothing answered.
            cb(found.toString())
        }.start()
    }

    /** friendlyName and the absolute AVTransport control URL from a device description. */
    private fun describe(location: String): Pair<String, String>? {
        val c = URL(location).openConnection() as HttpURLConnection
        c.connectTimeout = 4000; c.readTimeout = 4000
        // base starts as the description URL, so a relative controlURL resolves against it unless
        // the document has a URLBase.
        var name = ""; var base = location; var type = ""; var control: String? = null
        c.inputStream.use { input ->
            val xp = Xml.newPullParser()
            xp.setInput(input, null)
            var ev = xp.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
                // type holds the last serviceType seen, and each controlURL is paired with it by
                // document order. The first AVTransport control URL and the first friendlyName are
                // kept.
                if (ev == XmlPullParser.START_TAG) when (xp.name) {
                    "friendlyName" -> if (name.isEmpty()) name = xp.nextText().trim()
                    "URLBase" -> base = xp.nextText().trim()
                    "serviceType" -> type = xp.nextText().trim()
                    "controlURL" -> { val u = xp.nextText().trim(); if (control == null && type.contains("AVTransport")) control = u }
                }
                ev = xp.next()
            }
        }
        c.disconnect()
        return control?.let { Pair(name.ifEmpty { URL(location).host }, URL(URL(base), it).toString()) }
    }

    /** Hands [url] to the renderer with DIDL-Lite metadata carrying [title], then starts it. */
    fun play(id: String, url: String, title: String, cb: (Boolean, String) -> Unit) {
        Thread {
            try {
                val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                    "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                    "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(title)}</dc:title>" +
                    "<upnp:class>object.item.videoItem</upnp:class>" +
                    "<res protocolInfo=\"http-get:*:video/*:*\">${esc(url)}</res></item></DIDL-Lite>"
                // The DIDL text is escaped once for its own fields and again as CurrentURIMetaData
                // content. As a result, the tags reach the renderer as &lt;dc:title&gt; and so on.
                soap(id, "SetAVTransportURI", "<CurrentURI>${esc(url)}</CurrentURI><CurrentURIMetaData>${esc(meta)}</CurrentURIMetaData>")
                // Play is sent only if SetAVTransportURI returned 2xx, because soap throws
                // otherwise.
                soap(id, "Play", "<Speed>1</Speed>")
                cb(true, "")
            } catch (e: Throwable) {
                // The message passed on is, for example, "SetAVTransportURI: HTTP 500" from soap;
                // without a message, the exception's class name is used instead.
                cb(false, e.message ?: e.javaClass.simpleName)
            }
        }.start()
    }

    fun stop(id: String) {
        // Fire and forget: failures are dropped and nothing is reported.
        Thread { try { soap(id, "Stop", "") } catch (_: Throwable) {} }.start()
    }

    /**
     * "&" is replaced first, so the entities made by the later replacements are not escaped a
     * second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Every action addresses InstanceID 0. [args] is inserted as raw XML, so callers escape their
     * values.
     */
    private fun soap(control: String, action: String, args: String) {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$AVT\">" +
            "<InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        val c = URL(control).openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 8000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        c.setRequestProperty("SOAPACTION", "\"$AVT#$action\"")
        c.outputStream.use { it.write(body.toByteArray()) }
        val code = c.responseCode
        c.disconnect()
        // Only the status code is checked; the response body is not read.
        if (code !in 200..299) throw Exception("$action: HTTP $code")
    }
}
