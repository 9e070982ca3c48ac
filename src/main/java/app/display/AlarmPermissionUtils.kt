package app.display

import android.app.AlarmManager
import android.content.Context
import android.os.Build

/**
 * The exact-alarm permission that the alarm clock needs (Android 12 and later).
 */
object AlarmPermissionUtils {
    @JvmStatic
    fun hasPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }
}
