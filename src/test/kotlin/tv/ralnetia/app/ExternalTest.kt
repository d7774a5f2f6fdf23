/*
 * Tests handing a stream to an external player through an ACTION_VIEW intent and passing the
 * player's result back to the page as `__androidExternal`. started() picks the player intent out
 * of the started activities, because the app's start also launches a permission request. A player
 * that cannot be resolved is reported as a failure.
 */
package tv.ralnetia.app

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExternalTest : AppTest() {
    /** The next player the activity started (the app's start also asks for the notification permission). */
    private fun started(): Intent {
        var r: Intent? = null
        // Skips any started activity whose action is not ACTION_VIEW.
        assertTrue(waitFor(10_000) { shadowOf(activity).nextStartedActivityForResult?.intent?.takeIf { it.action == Intent.ACTION_VIEW }?.also { r = it } != null })
        return r!!
    }

    @Test
    fun externalPlayerGetsTheStreamAndReportsThePositionBack() {
        // The position is given in seconds; 12.5 becomes 12,500 ms in the position extra.
        call { bridge.openExternal("http://127.0.0.1:9/film.mkv", "org.videolan.vlc", "Film", 12.5) }
        val i = started()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("http://127.0.0.1:9/film.mkv", i.dataString)
        assertEquals("video/*", i.type)
        assertEquals("org.videolan.vlc", i.`package`)
        assertEquals("Film", i.getStringExtra("title"))
        assertEquals(12500L, i.extras!!.get("position"))
        assertTrue(i.getBooleanExtra("return_result", false))

        val back = Intent().putExtra("extra_position", 61000L).putExtra("extra_duration", 5400000L).putExtra("end_by", "playback_completion")
        instr.runOnMainSync { shadowOf(activity).receiveResult(i, Activity.RESULT_OK, back) }
        // Reported as position, duration, and whether playback ran to completion.
        assertTrue(waitFor(10_000) { jsArgs("__androidExternal")?.toString() == "[61000,5400000,true]" })

        call { bridge.openExternal("http://127.0.0.1:9/film.mkv", "com.other.player", "Film", 3.0) }
        assertEquals(3000, started().extras!!.get("position"))
        // From here on the shadow only starts activities that resolve, so the uninstalled package
        // cannot be opened.
        shadowOf(app).checkActivities(true)
        call { bridge.openExternal("http://127.0.0.1:9/film.mkv", "com.not.installed", "Film", 0.0) }
        // The failed start is reported with -1 for both times and a trailing true.
        assertTrue(waitFor(10_000) { jsArgs("__androidExternal")?.toString() == "[-1,-1,false,true]" })
        // Resets resolution checking for any later tests.
        shadowOf(app).checkActivities(false)
    }
}
