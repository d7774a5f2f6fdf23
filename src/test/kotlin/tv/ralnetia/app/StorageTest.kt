/*
 * Covers the bridge's page cache, which saves, loads and clears text per key and returns "" for a
 * key with no entry, and the handling of crashes. A crash passed to the app's default handler is
 * stored and offered through pendingCrash. At the next activity start a dialog shows the crash and
 * holds back the WebView until Weiter is pressed. The test swaps the JVM-wide default handler and
 * restores it afterwards.
 */
package tv.ralnetia.app

import android.app.AlertDialog
import android.content.DialogInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

class StorageTest : AppTest() {
    @Test
    fun pageListsAreSavedLoadedAndCleared() {
        assertEquals("", call { bridge.cacheLoad("live/1") })
        assertTrue(call { bridge.cacheSave("live/1", "[[1,\"ARD\"]]") })
        assertEquals("[[1,\"ARD\"]]", call { bridge.cacheLoad("live/1") })
        assertEquals("", call { bridge.cacheLoad("live/2") })
        call { bridge.cacheClear("live/1") }
        assertEquals("", call { bridge.cacheLoad("live/1") })
    }

    private fun start(): ActivityController<MainActivity> {
        lateinit var c: ActivityController<MainActivity>
        // Builds a fresh MainActivity and takes it through setup on the main thread; the caller
        // has to destroy it.
        instr.runOnMainSync { c = Robolectric.buildActivity(MainActivity::class.java).setup() }
        return c
    }

    @Test
    fun aCrashIsStoredOfferedAndShownAtTheNextStart() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val chained = mutableListOf<Throwable>()
        // The app installs its handler once per JVM (an earlier test's one keeps that test's context) and
        // chains to the one before it (null under surefire; on a device the system's, which ends the process).
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained += e }
        val first = start()
        var next: ActivityController<MainActivity>? = null
        try {
            // Calls the installed handler directly instead of crashing a thread, and chained then
            // holds exactly this one exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), RuntimeException("boom"))
            assertEquals("boom", chained.single().message)
            val crash = JSONObject(call { bridge.pendingCrash() })
            assertTrue(crash.getString("text").contains("RuntimeException: boom"))
            // Clearing empties pendingCrash, yet the next start below still shows the crash
            // dialog.
            call { bridge.clearPendingCrash() }
            assertEquals("", call { bridge.pendingCrash() })

            next = start()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(Shadow.extract<ShadowAlertDialog>(dialog).message.contains("RuntimeException: boom"))
            // While the dialog is open, findWebView fails on the new activity.
            assertFalse(runCatching { next.get().findWebView() }.isSuccess)
            val weiter = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals("Weiter", weiter.text)
            instr.runOnMainSync { weiter.performClick() }
            assertTrue(waitFor(10_000) { runCatching { next.get().findWebView() }.isSuccess })
            assertNotNull(Shadow.extract<RecordingWebView>(next.get().findWebView()).getJavascriptInterface("AndroidBridge"))
        } finally {
            // The original handler is restored and both activities are destroyed even when an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original)
            instr.runOnMainSync { first.pause().stop().destroy(); next?.pause()?.stop()?.destroy() }
        }
    }
}
