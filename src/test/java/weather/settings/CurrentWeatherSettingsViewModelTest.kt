/*
 * Each test builds a fresh view model, passes its arguments as a Bundle2, and uses
 * HostStart.idleUntil to pump the host until the stations listener reports that loading is over.
 * Only then does it read stationItems. A pick made with onStationClicked is stored on the location
 * in LocationInfoCollection. Without a location argument, the provider choice goes to
 * WeatherManager's global "current" id.
 */
package weather.settings

import yo.host.HostStart
import app.util.Bundle2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager

/** The stations near a location come from the server; the one picked becomes the location's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CurrentWeatherSettingsViewModelTest {
    @get:Rule
    val rule = StandInServerRule()

    @Before
    fun setUp() {
        HostStart.knowLondon()
    }

    @After
    fun tearDown() {
        // WeatherManager is reached statically, so the global "current" provider saved by the
        // third test would outlive it. Clearing it here keeps later tests from starting with yrno
        // already chosen.
        WeatherManager.setProviderId("current", null)
    }

    @Test
    fun stationPickedNearTheLocationBecomesItsWeatherSource() {
        val model = CurrentWeatherSettingsViewModel()
        var loaded = false
        var finished = false
        model.initWithArguments(Bundle2().apply { putString("extra_location_id", "gn:2643743") })
        // The listener runs on every change to the list. loaded becomes true only once isLoading
        // is false, and that is the condition idleUntil waits on.
        model.setStationsChangedListener { loaded = model.stationListSummary.isLoading.not() }
        model.onChanged = { finished = true }
        HostStart.idleUntil { loaded }
        assertEquals("EGLL", model.stationItems.first().id)
        val paris = model.stationItems.first { it.id == "LFPG" }

        model.onStationClicked(paris)
        assertTrue(model.onBackPressed())
        assertTrue(finished)
        assertEquals("LFPG", LocationInfoCollection["gn:2643743"].stationInfo?.id)
    }

    @Test
    fun aPickedStationIsListedOnceWhenTheListReloads() {
        val model = CurrentWeatherSettingsViewModel()
        var loaded = false
        model.initWithArguments(Bundle2().apply { putString("extra_location_id", "gn:2643743") })
        model.setStationsChangedListener { loaded = model.stationListSummary.isLoading.not() }
        HostStart.idleUntil { loaded }
        model.onStationClicked(model.stationItems.first { it.id == "LFPG" })

        // Reset before refreshing. Otherwise idleUntil would return at once on the true left over
        // from the first load.
        loaded = false
        model.refreshStations()
        HostStart.idleUntil { loaded }
        // After the reload the picked station leads the list, and the server's own entry for it
        // does not add a second row.
        assertEquals("LFPG", model.stationItems.first().id)
        assertEquals(1, model.stationItems.count { it.id == "LFPG" })
    }

    @Test
    fun providerChosenWithoutALocationBecomesTheGlobalOne() {
        YoModel.locationManager.fixedHomeId = "gn:2643743"
        val model = CurrentWeatherSettingsViewModel()
        model.initWithArguments(Bundle2().apply { putBoolean("allow_station_settings", false) })
        model.onProviderSelected(model.providerItems.first { it.id == "yrno" })
        assertEquals(listOf("yrno"), model.providerItems.filter { it.isSelected }.map { it.id })
        // The home location has no provider of its own, so the choice is saved at once.
        assertFalse(model.onBackPressed())
        assertEquals("yrno", WeatherManager.getProviderId("current"))
    }
}
