/*
 * Checks TimeFormat against one UTC instant: text round trips, calendar fields, zone offsets, day
 * starts and day counts.
 */
package app.sound

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeFormatTest {
    private val christmas = TimeFormat.dateTime(2015, 12, 25, 11, 12, 0)

    @Test
    fun formatsAndReadsBackADate() {
        // These are the epoch milliseconds of 2015-12-25 11:12 UTC, the same instant that the Z
        // form parses to below.
        assertEquals(1451041920000L, christmas)
        assertEquals("2015-12-25T11:12:00", TimeFormat.format(christmas))
        assertEquals(christmas, TimeFormat.parse(TimeFormat.formatTime(christmas)))
        // The month reads 11 for December, so it counts from zero. The hours are 11 + 12/60 =
        // 11.2.
        assertEquals(11, TimeFormat.getMonth(christmas))
        assertEquals(25, TimeFormat.getDayOfMonth(christmas))
        assertEquals(6, TimeFormat.getDayOfWeek(christmas))
        assertEquals(11.2f, TimeFormat.hoursOfDay(christmas), 0.0001f)
    }

    @Test
    fun parseAppliesTheZoneAndMarksMissingTextUnset() {
        assertEquals(christmas, TimeFormat.parse("2015-12-25T14:12:00+03:00"))
        assertEquals(christmas, TimeFormat.parse("2015-12-25T11:12:00Z"))
        assertEquals(TimeFormat.dayStart(christmas), TimeFormat.parse("2015-12-25"))
        assertTrue(TimeFormat.isUnset(TimeFormat.parse(null)))
        assertTrue(TimeFormat.isUndefined(-1L))
    }

    @Test
    fun localTimeAndDayArithmetic() {
        val local = TimeFormat.toLocalTime(christmas, 5.5f)
        assertEquals("2015-12-25T16:42:00", TimeFormat.format(local))
        assertEquals(christmas, TimeFormat.localToGmt(local, 5.5f))
        val newYear = TimeFormat.dateTime(2016, 1, 1, 0, 30, 0)
        // Only about 6.55 elapsed days lie between 11:12 on the 25th and 00:30 on the 1st, yet the
        // answer is 7.
        assertEquals(7L, TimeFormat.daysBetween(newYear, christmas))
        assertEquals(TimeFormat.dateTime(2015, 12, 25, 0, 0, 0), TimeFormat.getDayStart(christmas))
    }
}
