package app.sound

import android.text.format.DateFormat
import app.common.AppContext
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats a clock's text from a local time (the local clock fields kept as GMT, see [TimeFormat]),
 * following the device's 12/24-hour setting: "7:05" and "PM" on a 12-hour device, "19:05" and an
 * empty AM/PM text on a 24-hour one.
 */
class DateFormatter {
    private val is24Hour: Boolean
        get() = DateFormat.is24HourFormat(AppContext.getContext())

    /**
     * The hour with minutes, then seconds when [showSeconds]; [leadingZero] pads a one-digit hour.
     */
    fun formatTime(time: Long, showSeconds: Boolean, leadingZero: Boolean): String {
        val hours = if (is24Hour) "H" else "h"
        val pattern = (if (leadingZero) hours + hours else hours) + ":mm" + (if (showSeconds) ":ss" else "")
        return DateTimeFormatter.ofPattern(pattern, Locale.US).format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.UTC))
    }

    /**
     * "AM" or "PM", or "" with a 24-hour clock.
     */
    fun formatAmPm(time: Long): String {
        if (is24Hour) return ""
        return if (TimeFormat.getHours(time) < 12) "AM" else "PM"
    }

    /**
     * The long date line of the clock widget: "Monday, March 3", or the day first
     * ("Monday, 3 March") outside English.
     */
    fun formatDate(monthName: String, weekdayName: String, day: String, locale: String): String {
        return if (locale.startsWith("en")) "$weekdayName, $monthName $day" else "$weekdayName, $day $monthName"
    }
}
