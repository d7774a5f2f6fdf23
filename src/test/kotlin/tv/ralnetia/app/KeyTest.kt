/*
 * Tests that remote keys, the back button, volume keys, visibility changes and memory trims reach
 * the page as `__android…` calls. key() dispatches a KeyEvent on the main thread, and sent() reads
 * the arguments of the latest call to the named function.
 */
package tv.ralnetia.app

import android.content.ComponentCallbacks2
import android.media.AudioManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyTest : AppTest() {
    /**
     * Runs on the main thread because the activity handles keys there.
     */
    private fun key(action: Int, code: Int) = instr.runOnMainSync { activity.dispatchKeyEvent(KeyEvent(action, code)) }
    private fun sent(fn: String) = jsArgs(fn)!!.let { a -> (0 until a.length()).map { a.get(it) } }

    @Test
    fun remoteKeysAndSystemEventsReachThePage() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)
        // The page gets the mapped code and false as the first two arguments.
        assertEquals(listOf(38, false), sent("__androidKey").take(2))
        @Suppress("DEPRECATION") instr.runOnMainSync { activity.onBackPressed() }
        // Back is delivered as a key code of its own.
        assertEquals(10009, sent("__androidKey")[0])
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
        assertEquals(13, sent("__androidKey")[0])
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
        // Key up is reported through its own function, with the code only.
        assertEquals(listOf(13), sent("__androidKeyUp"))
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertEquals(19, sent("__androidKey")[0])
        val am = activity.getSystemService(AudioManager::class.java)
        // Starting at 5, one step down gives 4. The page also receives the stream's maximum and
        // false.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(listOf(4, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), false), sent("__androidVolume"))

        instr.runOnMainSync { controller.pause().stop() }
        // Stopping reports "hidden", and restarting reports "visible".
        assertEquals(listOf("hidden"), sent("__androidLifecycle"))
        instr.runOnMainSync { controller.start().resume() }
        assertEquals(listOf("visible"), sent("__androidLifecycle"))
        instr.runOnMainSync { activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }
        // The trim level is passed through unchanged.
        assertEquals(listOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW), sent("__androidTrim"))
    }
}
