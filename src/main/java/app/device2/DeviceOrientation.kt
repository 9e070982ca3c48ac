/*
 * Tells menus whether the device is in portrait, reading the context's current configuration on
 * each call.
 */
package app.device2

import android.content.Context
import android.content.res.Configuration
import app.menu.MenuOrientation

class DeviceOrientation(private val context: Context): MenuOrientation() {
    override fun isPortrait(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
