/*
 * Checks that the temperature unit chosen on the units page reaches the shared formatting: the
 * settings screen's "units" preference starts UnitsSettingsActivity, its "temperature" list is
 * switched to the other unit, and then WeatherUtil must format with that unit and
 * UnitSettings.onChange must fire. waitFor idles the main looper every 5 ms for up to 10 seconds
 * and returns quietly on timeout, which leaves the assertion that follows to fail.
 */
package yo.host.ui.options

import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import units.UnitSettings
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The units page, opened from the settings screen: a temperature unit picked there is what the main screen's
 * temperature indicator formats with, and the indicator is told of the change.
 */
@RunWith(RobolectricTestRunner::class)
class UnitsSettingsScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun page(activity: androidx.fragment.app.FragmentActivity): PreferenceFragmentCompat {
        // Waits for the preference fragment, which is attached after setup; page is called again
        // on each use rather than kept.
        waitFor { activity.supportFragmentManager.findFragmentById(android.R.id.content) is PreferenceFragmentCompat }
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
    }

    @Test
    fun unitChangedInSettingsShowsOnTheMainScreen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(page(settings).findPreference<Preference>("units")!!.isShown)
        page(settings).findPreference<Preference>("units")!!.performClick()
        val units = Robolectric.buildActivity(UnitsSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val temperature = page(units).findPreference<ListPreference>("temperature")!!
        // Picks the unit not in use, so the change always happens: "c" gives "f", and anything
        // else gives "c".
        val picked = if (temperature.value == "c") "f" else "c"
        var told = 0
        UnitSettings.onChange.add { told++ }

        // as the list's dialog does when a row is picked
        if (temperature.callChangeListener(picked)) temperature.value = picked
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(told > 0)
        // 20 degrees shown in Fahrenheit is 20 × 9 / 5 + 32 = 68.
        assertEquals(if (picked == "c") "20°C" else "68°F", WeatherUtil.formatTemperature(20f, true, false))
        assertEquals("custom", UnitSettings.getSelectedUnitSystem().id)
    }
}
