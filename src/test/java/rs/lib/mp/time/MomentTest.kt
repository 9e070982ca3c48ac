/*
 * Checks Moment's fixed and live modes, its conversions between local and GMT time, and that
 * onChange fires once per apply after a change.
 */
package rs.lib.mp.time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MomentTest {

    @Test
    fun fixedLocalTimeGivesLocalHourAndOneChangePerApply() {
        val moment = Moment()
        var changes = 0
        moment.onChange.addLambda { changes++ }
        moment.setTimeZone(3f)
        // 1970-01-02 13:30 local time at GMT+3 is 10:30 GMT.
        moment.setLocalTimeMs(24 * 3600_000L + 13 * 3600_000L + 30 * 60_000L)
        moment.apply()
        // The second apply follows no change and fires nothing, so the count stays at 1.
        moment.apply()

        assertFalse(moment.isLive())
        assertEquals(13.5f, moment.getLocalRealHour(), 0.0001f)
        assertEquals(24 * 3600_000L + 10 * 3600_000L + 30 * 60_000L, moment.getGmt())
        assertEquals(1, changes)

        // Going live counts as a change, so the next apply raises the count to 2.
        moment.goLive()
        moment.apply()
        assertTrue(moment.isLive())
        assertEquals(2, changes)
    }

    @Test
    fun anotherDayKeepsTheTimeOfDayAndTellsTodayFromTomorrow() {
        val moment = Moment()
        // The moment is still live here, so isToday holds for the current date in the −5 h zone.
        moment.setTimeZone(-5f)
        assertTrue(moment.isToday())
        val today = moment.getLocalDay()

        moment.setLocalRealHour(7.25f)
        // setLocalDay takes a day start in ms. Adding 86,400,000 ms moves one day forward and
        // keeps the 7.25 h time of day.
        moment.setLocalDay(today + 24 * 3600_000L)
        assertEquals(7.25f, moment.getLocalRealHour(), 0.0001f)
        assertTrue(moment.isTomorrow())
        assertFalse(moment.isToday())

        val copy = Moment()
        // assign carries over the GMT time, the time zone and the fixed (not live) state.
        copy.assign(moment)
        assertEquals(moment.getGmt(), copy.getGmt())
        assertEquals(-5f, copy.getTimeZone())
        assertFalse(copy.isLive())
    }
}
