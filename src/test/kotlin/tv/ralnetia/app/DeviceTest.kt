/*
 * Checks the device facts the bridge reports to the page and that its thumbnail and list hosts are
 * answered by request interception instead of the network.
 */
package tv.ralnetia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceTest : AppTest() {
    @Test
    fun deviceInfoAndTheLocalHostsThePageUses() {
        // Under the test device, AVC, HEVC, AC3 and EAC3 are reported as supported, while VP9 and
        // DTS are not.
        val caps = JSONObject(call { bridge.codecCaps() })
        assertTrue(caps.getBoolean("avc") && caps.getBoolean("hevc") && caps.getBoolean("ac3") && caps.getBoolean("eac3"))
        assertFalse(caps.getBoolean("vp9") || caps.getBoolean("dts"))
        val health = JSONObject(call { bridge.health() })
        assertTrue(health.getLong("up") >= 0 && health.has("kbps") && health.has("stFree"))
        // The name ends with " · OpenVPN" only when RalnetiaOVpn reports it is available.
        assertEquals("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · Android 15 · ohne FFmpeg" +
            (if (RalnetiaOVpn.available()) " · OpenVPN" else ""), call { bridge.deviceName() })
        // The hosts the page builds its URLs with are the ones the request interception answers.
        assertEquals(404, pageGet("http://${call { bridge.thumbHost() }}/?w=100")!!.statusCode)
        // A list request without a u parameter is rejected with 400.
        assertEquals(400, pageGet("http://${call { bridge.listHost() }}/")!!.statusCode)
    }
}
