/*
 * Builds a MomentWeather from a fixed JSON answer and checks the text WeatherUtil gives for it in
 * metric and US units. The answer has an overcast sky, heavy snow, wind of 5 at 230, pressure 1013
 * and humidity 81.6. The selected unit system is global, so tearDown puts metric back for later
 * tests.
 */
package yo.lib.mp.model.weather

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.json.JsonUtil
import units.UnitSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherUtilTest {
    /**
     * Only the temperature varies between calls; the rest of the answer is the same every time.
     */
    private fun weather(temperature: String) = MomentWeather().apply {
        readJson(JsonUtil.parseObject(
            "{\"temperature\":{\"value\":\"$temperature\"},\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"precipitation\":{\"mode\":\"snow\",\"intensity\":\"heavy\"}}," +
                "\"wind\":{\"speed\":{\"value\":\"5\"},\"direction\":{\"value\":\"230\"}},\"pressure\":{\"value\":\"1013\"},\"humidity\":{\"value\":\"81.6\"}}"
        ))
    }

    @After
    fun tearDown() {
        UnitSettings.selectUnitSystem("metric")
    }

    @Test
    fun formatsInTheSelectedUnitSystem() {
        val w = weather("12.3")
        UnitSettings.selectUnitSystem("metric")
        // 12.3 rounds to 12.
        assertEquals("12°C", WeatherUtil.formatTemperature(w, true, false))
        assertEquals("+12", WeatherUtil.formatTemperature(w, false, true))
        assertEquals("5 m/s", WeatherUtil.formatWindSpeed(w))
        assertEquals("1013 mbar", WeatherUtil.formatPressureValue(w))

        UnitSettings.selectUnitSystem("us")
        // 12.3 °C is 54.14 °F, which shows as 54; 5 m/s is 11.18 mph, which shows as 11; 1013 mbar
        // is 29.91 inHg.
        assertEquals("54°F", WeatherUtil.formatTemperature(w, true, false))
        assertEquals("11 mph", WeatherUtil.formatWindSpeed(w))
        assertEquals("29.91 inHg", WeatherUtil.formatPressureValue(w))
        // A humidity of 81.6 rounds to 82.
        assertEquals("82%", WeatherUtil.formatHumidity(w))
    }

    @Test
    fun roundsAwayTheSignOfZeroAndNamesTheWind() {
        UnitSettings.selectUnitSystem("metric")
        // -0.3 rounds to 0 and is shown without a minus sign, while -2.6 rounds to -3.
        assertEquals("0°C", WeatherUtil.formatTemperature(weather("-0.3"), true, true))
        assertEquals("-3°C", WeatherUtil.formatTemperature(weather("-2.6"), true, true))
        // 230 degrees falls in SW, and 355 wraps round to N.
        assertEquals("SW", WeatherUtil.formatWindDirection(weather("1")))
        assertEquals("N", WeatherUtil.formatWindDirection(355f, false, true))
        assertEquals("Heavy snow", WeatherUtil.formatDescription(weather("1")))
        // A weather with no temperature is shown as "?".
        assertEquals("?", WeatherUtil.formatTemperature(MomentWeather(), true, false))
    }
}
