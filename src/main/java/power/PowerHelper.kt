package power

import android.app.Activity

/**
 * The activity that power events (a ringing alarm waking the device) bring to the front; YoHost
 * sets it at start.
 */
object PowerHelper {
    var mainActivityClass: Class<out Activity>? = null
        private set

    @JvmStatic
    fun setMainActivityClass(activityClass: Class<out Activity>) {
        mainActivityClass = activityClass
    }
}
