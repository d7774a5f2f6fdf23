/*
 * Base for the app's tests. Before each test it clears Harness.services, installs decoders and
 * builds MainActivity on the main thread; after each test it tears the activity down. The helpers
 * reach the WebView's recording shadow and its "AndroidBridge", call the bridge off the main
 * thread, and poll with waitFor while the main looper runs.
 */
package tv.ralnetia.app

import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/** Base of the app's tests: RalnetiaApp and MainActivity up as on a device, the bridge at hand. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, DeviceSurfaceView::class])
abstract class AppTest {
    val instr get() = InstrumentationRegistry.getInstrumentation()
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    val webView get() = Shadow.extract<RecordingWebView>(activity.findWebView())
    /**
     * The cast fails if the registered interface is not a MainActivity.Bridge.
     */
    val bridge get() = webView.getJavascriptInterface("AndroidBridge") as MainActivity.Bridge

    @Before
    fun startApp() {
        Harness.services.clear()
        Harness.installDecoders()
        instr.runOnMainSync { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    }

    @After
    fun stopApp() {
        // A failure while tearing down is ignored, so it cannot replace the test's own outcome.
        instr.runOnMainSync { runCatching { controller.pause().stop().destroy() } }
    }

    /**
     * A snapshot, so later scripts don't change the returned list.
     */
    fun scripts(): List<String> = webView.scripts.toList()

    /** Calls the bridge from another thread, as the WebView does. */
    fun <T> call(f: () -> T): T {
        var r: Result<T>? = null
        val t = Thread { r = runCatching(f) }
        t.start(); t.join(10000)
        // An exception from f is rethrown here. If f is still running after 10 s, r is null and !!
        // throws.
        return r!!.getOrThrow()
    }

    /** Lets the app run in step with real time (the fake clock follows) until [cond] holds. */
    fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            // Between checks, the main looper runs queued work; the condition is tested once more
            // after the deadline.
            Harness.idleMain(20)
            Thread.sleep(10)
        }
        return cond()
    }

    fun MainActivity.findWebView(): WebView = findWebViewIn(window.decorView)

    /**
     * Depth-first search. A leaf that isn't a WebView fails the ViewGroup cast, which runCatching
     * turns into null. firstNotNullOf throws if no WebView is found at all.
     */
    private fun findWebViewIn(v: android.view.View): WebView =
        v as? WebView ?: (0 until (v as android.view.ViewGroup).childCount).firstNotNullOf {
            runCatching { findWebViewIn(v.getChildAt(it)) }.getOrNull()
        }
}
