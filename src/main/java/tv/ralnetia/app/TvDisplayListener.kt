/*
 * Watches the default display and mirrors whether it is switched off into the activity's
 * displayOff flag, calling tvSignalChanged only when that state flips. Other displays, additions
 * and removals are ignored.
 */
package tv.ralnetia.app

import android.hardware.display.DisplayManager
import android.view.Display

class TvDisplayListener(
        private val displayManager: DisplayManager,
        private val activity: MainActivity) : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            if (displayId != Display.DEFAULT_DISPLAY) return
            // A display the manager no longer returns leaves the flag unchanged.
            val display = displayManager.getDisplay(displayId) ?: return
            val nowOff = display.state == Display.STATE_OFF
            if (nowOff != activity.displayOff) {
                activity.displayOff = nowOff
                activity.tvSignalChanged()
            }
        }
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }
