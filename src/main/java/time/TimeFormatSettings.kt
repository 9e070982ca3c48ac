package time

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The clock format the app shows times in: a pattern with "H" for a 24-hour clock (the default)
 * or "h" for a 12-hour one. Times given here are local times in ms, shown as they are.
 */
object TimeFormatSettings {
    private var pattern = "H:mm"
    private var formatter = DateTimeFormatter.ofPattern(pattern)

    /**
     * Fires when the format changes.
     */
    @JvmField
    val onChange = Signal<Event>()

    @JvmStatic
    fun getDefault(): TimeFormatSettings = this

    /**
     * Takes the hour and minute part of a pattern such as "h:mm:ss"; a 12-hour pattern gets the
     * am/pm marker.
     */
    @JvmStatic
    fun setFormat(format: String) {
        val twelve = format.startsWith("h")
        val value = if (twelve) "h:mm a" else "H:mm"
        if (value == pattern) return
        pattern = value
        formatter = DateTimeFormatter.ofPattern(value)
        onChange.dispatch(null)
    }

    fun is24HourClock(): Boolean = !pattern.startsWith("h")

    /**
     * A local time in ms as the clock shows it, "7:05" or "7:05 AM".
     */
    fun formatTime(time: Long): String = formatter.format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC))
}
