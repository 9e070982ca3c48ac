package app.menu

import android.content.res.Configuration
import android.content.res.Resources

/**
 * The orientation before the host sets one with a context: the system resources' configuration.
 */
class DefaultPermissionPolicy : MenuOrientation() {
    override fun isPortrait(): Boolean {
        return Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
