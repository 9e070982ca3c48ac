/*
 * Gives the Easter timestamp for a year, for either the west or the east church. The month and day
 * come from a fixed table indexed from 2018, and any year outside it uses April 16. The date is
 * written onto a calendar from DateParser.getNow(), so fields other than year, month and day keep
 * that calendar's value.
 */
package yo.lib.mp.model.location

import app.sound.DateParser
import app.sound.TimeFormat

object EasterDateFinder {
  private class EasterDate(
    val month: Int,
    val date: Int,
  )

  private class Year (
    // west church
    val west: EasterDate,
    // east church
    val east: EasterDate,
  )

  // Easter dates starting from 2018
  private val dates = arrayOf(
    Year(EasterDate(4, 1), EasterDate(4, 8)),
    Year(EasterDate(4, 21), EasterDate(4, 28)),
    Year(EasterDate(4, 12), EasterDate(4, 19)),
    Year(EasterDate(4, 4), EasterDate(5, 2)),
    Year(EasterDate(4, 17), EasterDate(4, 24)),
    Year(EasterDate(4, 9), EasterDate(4, 16)),
    Year(EasterDate(3, 31), EasterDate(5, 5)),
    Year(EasterDate(4, 20), EasterDate(4, 20)),
    Year(EasterDate(4, 5), EasterDate(4, 12)),
    Year(EasterDate(3, 28), EasterDate(5, 2)),
    Year(EasterDate(4, 16), EasterDate(4, 16)),
    Year(EasterDate(4, 1), EasterDate(4, 8)),
    Year(EasterDate(4, 21), EasterDate(4, 28)),
    Year(EasterDate(4, 13), EasterDate(4, 13)),
    Year(EasterDate(3, 28), EasterDate(5, 2)),
    Year(EasterDate(4, 17), EasterDate(4, 24)),
    Year(EasterDate(4, 9), EasterDate(4, 9)),
    Year(EasterDate(3, 25), EasterDate(4, 29)),
    Year(EasterDate(4, 13), EasterDate(4, 20)),
    Year(EasterDate(4, 5), EasterDate(4, 5)),
    Year(EasterDate(4, 25), EasterDate(4, 25)),
  )

  fun find(year: Int, useWest: Boolean): Long {
    val calendar = DateParser.getNow()
    val now = DateParser.getNow()
    now.clear()
    now.setTimeZone(java.util.TimeZone.getDefault())
    /**
     * The table has 21 rows, so indexes 0..20 cover 2018 to 2038; 2020 gives index 2.
     */
    val dateIndex = year - 2018
    val dateInfo: EasterDate

    if (dateIndex in 0..dates.size - 1) {
      val item = dates[dateIndex]
      // For 2020, west gives month 4 day 12 and east gives month 4 day 19.
      dateInfo = if (useWest) item.west else item.east
    }
    else {
      // April 16
      dateInfo = EasterDate(4, 16)
    }
    // field 1 is the year, field 2 the zero-based month, field 5 the day of month
    calendar.set(1, year)
    /**
     * Calendar months are zero-based, so April (4) is stored as 3.
     */
    calendar.set(2, dateInfo.month - 1)
    /**
     * Year, month and day are changed on the current date, and the result is returned in
     * milliseconds.
     */
    calendar.set(5, dateInfo.date)
    return calendar.timeInMillis
  }
}
