/*
 * Builds notification texts from a TemperatureLeap between today's and tomorrow's temperatures. It
 * checks the top text, icons, colour, bottom text and time for a fall, a rise and two mild
 * changes, then checks the empty text a builder gives without weather.
 */
package app.notification3

import android.app.Application
import android.graphics.Color
import app.sound.TimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import temperature.TemperatureLeap
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationBuilderTest {
    private val noon = TimeFormat.dateTime(2026, 12, 15, 12, 0, 0)

    /**
     * Every case shares the same time, reference value 3 and unit; only the two temperatures vary.
     */
    private fun build(today: Float, tomorrow: Float): NotificationText {
        val builder = NotificationBuilder()
        builder.weather = TemperatureLeap(today, tomorrow, noon)
        builder.referenceValue = 3f
        builder.unit = "at noon"
        return builder.build()
    }

    @Test
    fun leapTellsCoolingOrWarmingWithItsIconAndColour() {
        // 20 to -3 is a fall of 23 that ends below zero, and it gets the falling icons and the
        // blue colour.
        val cold = build(20f, -3f)
        assertEquals("Cooling expected tomorrow", cold.topText)
        assertEquals(R.drawable.ic_tem_fall, cold.iconId)
        assertEquals(R.drawable.ic_tem_fall_notification, cold.notificationIconId)
        assertEquals(Color.parseColor("#54a0c7"), cold.color)
        assertTrue(cold.bottomText, cold.bottomText.startsWith("About -3"))
        // The unit is appended after a space, so "at noon" ends the bottom text.
        assertTrue(cold.bottomText.endsWith(" at noon"))
        // Tomorrow's time in the location's zone (GMT+3), as the clock shows it.
        assertEquals("15:00", cold.timeText)

        // 20 to 26 is a rise of 6 and gets the warm colour, while 5 to 10 below, a rise of 5,
        // keeps the plain one.
        val hot = build(20f, 26f)
        assertEquals("Warming expected tomorrow", hot.topText)
        assertEquals(R.drawable.ic_tem_rise, hot.iconId)
        assertEquals(Color.parseColor("#e88f5f"), hot.color)
        assertTrue(hot.bottomText, hot.bottomText.startsWith("About +26"))

        // A mild warming, and a fall that stays above zero, keep the plain colour.
        assertEquals(Color.parseColor("#8b9faf"), build(5f, 10f).color)
        assertEquals(Color.parseColor("#8b9faf"), build(10f, 2f).color)
    }

    @Test
    fun withoutForecastTheTextStaysEmpty() {
        val text = NotificationBuilder().build()
        assertEquals("", text.topText)
        assertEquals("", text.bottomText)
        assertEquals("", text.timeText)
        assertEquals(0, text.iconId)
    }
}
