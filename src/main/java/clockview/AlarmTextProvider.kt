package clockview

import android.app.AlarmManager
import android.content.Context
import android.text.format.DateFormat

/**
 * The time of the device's next alarm clock, as the clock widgets show it beside the date; null
 * when no alarm is set.
 */
object AlarmTextProvider {
    @JvmStatic
    fun getNextAlarmText(context: Context): String? {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return null
        val next = manager.nextAlarmClock ?: return null
        val pattern = if (DateFormat.is24HourFormat(context)) "EEE H:mm" else "EEE h:mm a"
        return DateFormat.format(pattern, next.triggerTime).toString()
    }
}
