/*
 * Converts between Calendar and ISO-style text. The format methods write year-month-day,
 * optionally followed by T and hour:minute:second. The parse methods search a string for that
 * shape and write its numbers into the caller's Calendar, which is also returned.
 */
package app.sound

import app.common.App
import app.diagnostics.CrashReporter
import java.util.Calendar
import util.NumberUtils

object DateParser {
    // ISO 8601 date with optional time and zone offset
    private val isoDateTimePattern = Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", RegexOption.IGNORE_CASE)
    private val isoDatePattern = Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun getNow(): Calendar {
        var result = App.getCurrentThread()?.getCalendar()
        if (result == null) {
            result= App.getDefaultCalendar()
        }
        return result
    }

    fun formatDate(date: Calendar?): String? {
        if (date == null) return null
        // Calendar.MONTH is zero-based, so 1 is added before NumberUtils.twoDigits: a MONTH of 0
        // is written as 1.
        return date.get(Calendar.YEAR).toString() + "-" + NumberUtils.twoDigits(date.get(Calendar.MONTH) + 1) + "-" + NumberUtils.twoDigits(date.get(Calendar.DATE))
    }

    fun formatDateTime(date: Calendar?): String? {
        if (date == null) return null
        // TODO: lacks millis and timezone offset
        return formatDate(date) + "T" + NumberUtils.twoDigits(date.get(Calendar.HOUR_OF_DAY)) + ":" + NumberUtils.twoDigits(date.get(Calendar.MINUTE)) + ":" + NumberUtils.twoDigits(date.get(Calendar.SECOND))
    }

    fun parseDate(calendar: Calendar, input: String): Calendar {
        // Empty input fails check with IllegalStateException before matching. Input with no date
        // in it records the input with CrashReporter and throws IllegalArgumentException.
        check(input != "")
        val match = isoDatePattern.find(input) ?: run {
            CrashReporter.setStringKey("input", input)
            throw IllegalArgumentException("unexpected input")
        }

        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt() - 1
        val day = match.groupValues[3].toInt()

        // clear() drops every field, including the time of day, so the returned calendar carries
        // only year, month and day.
        calendar.clear()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DATE, day)

        return calendar
    }

    fun parseDateTime(calendar: Calendar, input: String, pattern: Regex? = null): Calendar {
        check(input != "")
        // A caller's pattern must keep the same group numbering: 1-3 for the date, 5 for hour, 6
        // for minute and 8 for second.
        val pt = pattern ?: isoDateTimePattern
        val match = pt.find(input) ?: run {
            CrashReporter.setStringKey("input", input)
            throw IllegalArgumentException("unexpected input")
        }
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt() - 1
        val day = match.groupValues[3].toInt()
        val hourStr = match.groupValues[5]
        // Groups that took no part come back as empty strings and become 0: for input ending in
        // T07:05 the second group is empty, so second is 0.
        val hour = hourStr.takeIf { it != "" }?.toInt() ?: 0
        val minuteStr = match.groupValues[6]
        val minute = minuteStr.takeIf { it != "" }?.toInt() ?: 0
        val secondStr = match.groupValues[8]
        val second = secondStr.takeIf { it != "" }?.toInt() ?: 0

        calendar.set(year, month, day, hour, minute, second)
        // The calendar is not cleared here, so milliseconds are zeroed to keep a value left in the
        // passed calendar from carrying over.
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar
    }
}
