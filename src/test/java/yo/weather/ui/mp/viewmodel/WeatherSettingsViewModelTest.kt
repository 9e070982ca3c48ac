/*
 * Builds a WeatherSettingsViewModel with London as the fixed home. It records the states that the
 * primary and tertiary properties publish and the request code of each window transition. It then
 * checks the row texts, the codes for three property clicks, and that handleResult refreshes the
 * current provider's summary.
 */
package yo.weather.ui.mp.viewmodel

import yo.host.HostStart
import app.common.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import weather.settings.PropertyViewState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.viewmodel.WindowTransitionState

/** The weather settings rows name the providers and the home location, and open their settings screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherSettingsViewModelTest {
    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        HostStart.knowLondon()
        // This is the same id the TV search answers for London, so the location row's title reads
        // "London".
        YoModel.locationManager.fixedHomeId = "gn:2643743"
    }

    @After
    fun tearDown() {
        // Clears the current provider so that the next test starts with none chosen.
        WeatherManager.setProviderId("current", null)
    }

    @Test
    fun rowsShowTheProvidersAndOpenTheirSettings() {
        val model = WeatherSettingsViewModel()
        var current: PropertyViewState? = null
        var location: PropertyViewState? = null
        val requests = ArrayList<Int>()
        model.primaryProperty.add { current = it }
        model.tertiaryProperty.add { location = it }
        model.windowTransition.add { state: WindowTransitionState -> requests.add(state.requestCode) }
        model.start()
        // With no provider set, the summary is the name given for a null id.
        assertEquals(WeatherManager.getProviderName(null), current!!.summary)
        assertEquals("London", location!!.title)

        model.onPropertyClick(0)
        model.onPropertyClick(1)
        model.onPropertyClick(5)
        // Clicks on properties 0, 1 and 5 give request codes 1, 2 and 3, in that order.
        assertEquals(listOf(1, 2, 3), requests)

        // Back from the current weather settings with another provider chosen.
        WeatherManager.setProviderId("current", "metar")
        // Request code 1 is the one that the click on property 0 sent, so this acts as the return
        // from that screen.
        model.handleResult(1)
        assertEquals(WeatherManager.getProviderName("metar"), current!!.summary)
    }
}
