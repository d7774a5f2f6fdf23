/*
 * Checks that the app starts with its own Application class, loads the bundled index.html into the
 * WebView and registers the bridge under the name AndroidBridge.
 */
package tv.ralnetia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadow.api.Shadow

class StartTest : AppTest() {
    @Test
    fun appStartsWithBridgeAndPage() {
        assertEquals(RalnetiaApp::class.java, app.javaClass)
        val wv = Shadow.extract<RecordingWebView>(activity.findWebView())
        assertEquals("file:///android_asset/www/index.html", wv.lastLoadedUrl)
        assertNotNull(wv.getJavascriptInterface("AndroidBridge") as? MainActivity.Bridge)
    }
}
