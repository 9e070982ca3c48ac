package yo.lib.mp.model.weather

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherIntervalTest {
    /** A forecast interval written and read back, as the weather cache does, keeps the water's swimming temperature. */
    @Test
    fun swimmingTemperatureSurvivesTheCache() {
        val interval = WeatherInterval(3_600_000L, 7_200_000L)
        interval.weather.water.swimmingTemperature.value = 21f
        val read = WeatherInterval.fromJson(interval.toJson())!!
        assertEquals(21f, read.weather.water.swimmingTemperature.value, 0f)
    }

    /** A copy of a substituted weather keeps what it tells of the location's own weather. */
    @Test
    fun copyKeepsTheOriginalOfASubstitutedWeather() {
        val weather = MomentWeather()
        weather.isSubstituted = true
        weather.original.isExpired = true
        weather.original.updateTime = 3_600_000L
        val copy = weather.copy()
        assertEquals(true, copy.original.isExpired)
        assertEquals(3_600_000L, copy.original.updateTime)
    }
}
