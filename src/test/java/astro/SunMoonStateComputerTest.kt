/*
 * Checks sun and moon positions for Oxford at fixed GMT instants, and the sunrise, sunset and
 * civil twilight of one local day. One SunMoonStateComputer is reused within a test, with
 * setTimeGmt called before each getSunMoonState. SunRiseSet is built per place, start instant and
 * event kind. It reports local fractional hours and millisecond times, and the polar case expects
 * a NaN hour and 0 times.
 */
package astro

import geo.EarthPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class SunMoonStateComputerTest {
    private val oxford = EarthPosition(51.75, -1.26)

    /**
     * Turns an ISO-8601 instant ending in Z into epoch milliseconds, the unit that setTimeGmt and
     * SunRiseSet take.
     */
    private fun gmt(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun sunStandsHighAtNoonAndBelowTheHorizonAtMidnight() {
        val computer = SunMoonStateComputer()
        // Oxford lies 1.26 degrees west, about 5 minutes of time (1.26 × 4 min), so 12:05 GMT
        // falls near its solar noon, when the sun is close to due south; hence azimuth 180 within
        // 3 degrees.
        computer.setTimeGmt(gmt("2024-06-21T12:05:00Z"))
        val noon = computer.getSunMoonState(oxford).sun
        // 90 - 51.75 + 23.44
        assertEquals(61.7, noon.elevation, 0.5)
        assertEquals(180.0, noon.azimuth, 3.0)
        assertEquals(23.44, noon.declination, 0.1)

        // At solstice midnight the sun is near its lowest, about 51.75 + 23.44 - 90 = -14.81
        // degrees, which is well below the -10 bound.
        computer.setTimeGmt(gmt("2024-06-21T00:05:00Z"))
        assertTrue(computer.getSunMoonState(oxford).sunElevation < -10)
    }

    @Test
    fun moonIsFullAtFullMoonAndDarkAtNewMoon() {
        val computer = SunMoonStateComputer()
        computer.setTimeGmt(gmt("2024-01-25T17:54:00Z"))
        // moonPhase is expected on a 0..1 scale, with 1 at full, 0 at new and 0.5 at a quarter, so
        // it does not tell waxing from waning; isMoonGrowing does that.
        assertEquals(1.0, computer.getSunMoonState(oxford).moonPhase, 0.02)

        computer.setTimeGmt(gmt("2024-01-11T11:57:00Z"))
        assertEquals(0.0, computer.getSunMoonState(oxford).moonPhase, 0.02)

        computer.setTimeGmt(gmt("2024-01-18T03:53:00Z"))
        val firstQuarter = computer.getSunMoonState(oxford)
        assertEquals(0.5, firstQuarter.moonPhase, 0.05)
        assertTrue(firstQuarter.isMoonGrowing)

        // This time falls after the full moon, in the waning half, so isMoonGrowing must be false.
        computer.setTimeGmt(gmt("2024-02-02T23:18:00Z"))
        assertFalse(computer.getSunMoonState(oxford).isMoonGrowing)
    }

    @Test
    fun sunriseAndSunsetOfALocalDayAndNoneOnAPolarNight() {
        // Oxford in summer time (GMT+1): sunrise about 04:47, sunset 21:26 (London's are 04:43 and 21:21).
        val riseSet = SunRiseSet(oxford, gmt("2024-06-20T23:00:00Z"), 1f, "sunRiseSet")
        // The start instant, 23:00 GMT, is local midnight under GMT+1, and the last argument picks
        // the event kind. Hours are local and fractional: 4 + 47/60 = 4.783, and the 0.07 h
        // tolerance is about 4.2 minutes.
        assertEquals(4 + 47 / 60.0, riseSet.getRiseHour(), 0.07)
        assertEquals(21 + 26 / 60.0, riseSet.getSetHour(), 0.07)
        // The expected value is the local reading 04:47 written as GMT milliseconds, not the
        // instant 03:47 GMT, so getSunriseTime is expected in local wall-clock milliseconds. The
        // tolerance of 4 × 60,000 ms is 4 minutes.
        assertEquals(gmt("2024-06-21T04:47:00Z").toDouble(), riseSet.getSunriseTime().toDouble(), 4 * 60_000.0)

        // Civil twilight starts earlier and ends later than sunrise and sunset.
        val twilight = SunRiseSet(oxford, gmt("2024-06-20T23:00:00Z"), 1f, "civilianTwilight")
        assertTrue(twilight.getRiseHour() < riseSet.getRiseHour() - 0.5)
        assertTrue(twilight.getSetHour() > riseSet.getSetHour() + 0.5)

        // Tromso in December: the sun does not rise.
        val polar = SunRiseSet(EarthPosition(69.65, 18.96), gmt("2024-12-20T23:00:00Z"), 1f, "sunRiseSet")
        // At 69.65 degrees north near the winter solstice, the noon sun peaks at about 90 - 69.65
        // - 23.44 = -3.09 degrees. No crossing exists, so the hour is NaN and both times are 0.
        assertTrue(polar.getRiseHour().isNaN())
        assertEquals(0L, polar.getSunriseTime())
        assertEquals(0L, polar.getSetTime())
    }
}
