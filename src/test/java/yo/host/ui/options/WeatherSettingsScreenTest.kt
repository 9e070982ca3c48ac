package yo.host.ui.options

import android.os.Looper
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart
import yo.lib.view.PropertyView

/**
 * The weather settings show their rows; the home location's row opens the home's own weather settings, which
 * name the home and list its current weather and forecast.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherSettingsScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theLocationRowOpensTheHomesWeatherSettings() {
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java).setup().get()
        // the content is made once the host has loaded (asynchronously)
        HostStart.waitFor { weather.findViewById<PropertyView>(R.id.location_provider_property) != null }
        val row = weather.findViewById<PropertyView>(R.id.location_provider_property)
        assertEquals(View.VISIBLE, row.visibility)
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val intent = shadowOf(weather).nextStartedActivity
        val location = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java, intent).setup().get()
        assertEquals(row.title.text.toString(), location.title.toString())
        assertEquals(2, location.findViewById<ListView>(R.id.list).adapter.count)
    }
}
