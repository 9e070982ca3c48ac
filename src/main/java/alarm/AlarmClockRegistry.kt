/*
 * Reads every alarm from the alarm store through AlarmInfo and keys the alarms by their id as
 * text, keeping the store's hour-then-minutes order.
 */
package alarm

import alarms.AlarmInfo
import app.common.AppContext

/**
 * The alarm clock's alarms by id, read from the alarm store.
 */
class AlarmClockRegistry {
    class AlarmClock(val id: Long, private val enabled: Boolean) {
        fun isEnabled(): Boolean = enabled
    }

    fun getAll(): Map<String, AlarmClock> {
        val cr = AppContext.context.contentResolver
        val result = LinkedHashMap<String, AlarmClock>()
        for (alarm in AlarmInfo.getAlarms(cr, null)) {
            // Only the id and the on/off flag are kept. The decimal id becomes the key, so id 7 is
            // stored under "7".
            result[alarm.id.toString()] = AlarmClock(alarm.id, alarm.enabled)
        }
        return result
    }

    companion object {
        @JvmField
        val instance = AlarmClockRegistry()
    }
}
