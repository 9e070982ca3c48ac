package app.system

import android.content.Context
import android.os.Build

object DeviceUtils {
    /**
     * The app's screens draw behind the system bars from Android 5 on, so they pad their content
     * by the window insets there.
     */
    @JvmStatic
    fun shouldApplyInsets(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /** The device report (model, Android version, memory). */
    @JvmStatic
    fun getDeviceInfo(): String = util.SystemInfo.getReport()
}
