package app.town.seasonal

import app.sound.TimeFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * The winter holiday dates of the current year (UTC midnight) that the seasonal decor follows:
 * garlands and the snowman come up on 1 December; garlands come down after Epiphany (6 January),
 * or after the Old New Year (14 January) in CIS countries; the snowman stays to the end of
 * February.
 */
object SeasonDates {
    fun seasonStart(): Long = dateThisYear(Calendar.DECEMBER, 1)

    fun garlandsEnd(): Long = dateThisYear(Calendar.JANUARY, 6)

    fun cisGarlandsEnd(): Long = dateThisYear(Calendar.JANUARY, 14)

    fun snowmanEnd(): Long {
        val c = calendarThisYear()
        c.set(Calendar.MONTH, Calendar.FEBRUARY)
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH))
        return c.timeInMillis
    }

    private fun dateThisYear(month: Int, day: Int): Long {
        val c = calendarThisYear()
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, day)
        return c.timeInMillis
    }

    private fun calendarThisYear(): Calendar {
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = TimeFormat.dayStart(TimeFormat.now())
        c.set(Calendar.DAY_OF_MONTH, 1)
        return c
    }
}
