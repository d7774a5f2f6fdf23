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
@Config(shadows = [RecordingWebView::class])
abstract class AppTest {
    val instr get() = InstrumentationRegistry.getInstrumentation()
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startApp() {
        instr.runOnMainSync { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    }

    @After
    fun stopApp() {
        instr.runOnMainSync { runCatching { controller.pause().stop().destroy() } }
    }

    fun MainActivity.findWebView(): WebView = findWebViewIn(window.decorView)

    private fun findWebViewIn(v: android.view.View): WebView =
        v as? WebView ?: (0 until (v as android.view.ViewGroup).childCount).firstNotNullOf {
            runCatching { findWebViewIn(v.getChildAt(it)) }.getOrNull()
        }
}
