package tv.ralnetia.app

import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The device's display: Robolectric's SurfaceView holder has no Surface, so the player would
 * render no frame. This one hands out a valid Surface. Register with @Config(shadows = [...]).
 */
@Implements(SurfaceView::class)
class DeviceSurfaceView : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val display by lazy { ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2) } // valid in both graphics modes
        override fun getSurface(): Surface = display.surface
        override fun getSurfaceFrame() = Rect(0, 0, 1920, 1080)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
