package yo.activity

import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import tutorial.InitialLocationSearchGuide
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherUtil
import yo.location.ui.mp.search.LocationListItem
import yo.location.ui.mp.search.LocationSearchController
import yo.location.ui.mp.search.LocationSearchFragment

/** The location search over the main screen, as the fragment shows it (null while closed). */
internal fun MainFragment.locationSearch() =
    childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?

/** Types [text] into the open search and picks the row named [name], as its row's tap does. */
internal fun MainFragment.pickFromSearch(text: String, name: String) {
    val controller = locationSearch()!!.controller
    controller.onQueryChanged(text)
    runUntil { controller.state.value == LocationSearchController.State.STATE_DEFAULT && controller.items.value.any { (it as? LocationListItem)?.secondaryName == name } }
    controller.onItemClick(controller.items.value.filterIsInstance<LocationListItem>().first { it.secondaryName == name })
}

/** Runs the main screen until its HUD names [city] and shows the temperature of the weather its moment holds. */
internal fun MainFragment.assertHudShows(city: String) {
    val screen = win.landscapeView.screen
    val weather = { win.landscapeView.locationHolder.momentModel.weather }
    val temperature = { screen.inspectorFolderController.temperatureIndicator.text.getText() }
    runUntil { city in hudTexts(screen) && weather().have && temperature() == WeatherUtil.formatTemperature(weather(), false, false) }
    assertTrue(hudTexts(screen).toString(), city in hudTexts(screen))
    assertEquals(WeatherUtil.formatTemperature(weather(), false, false), temperature())
    assertTrue(temperature(), temperature().any { it.isDigit() })
}

/**
 * A city picked in the location search opened from the main screen becomes the main screen's location, with its own
 * name and temperature in the HUD; the home row goes back to the home (the first start's search chose Berlin).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenLocationPickTest : ServerStart() {
    @Test
    fun aPickedCityBecomesTheMainScreensLocation() {
        val fragment = startMainScreen(server)
        for (city in listOf("Berlin", "Paris")) {
            fragment.openLocationSearch()
            runUntil { fragment.locationSearch()?.isResumed == true }
            fragment.pickFromSearch(city.take(3), city)
            runUntil { fragment.locationSearch() == null }
            fragment.assertHudShows(city)
        }

        fragment.openLocationSearch()
        runUntil { fragment.locationSearch()?.isResumed == true }
        val controller = fragment.locationSearch()!!.controller
        controller.onItemClick(controller.items.value.filterIsInstance<LocationListItem>().first { it.isHome })
        runUntil { fragment.locationSearch() == null }
        fragment.assertHudShows("Berlin")
    }
}

/**
 * The first start's guide points at the header's location button ("Tap to search"): its tap opens the location
 * search, and the city picked there becomes the home, which finishes the guide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenHeaderLocationTest : ServerStart() {
    @Test
    fun theLocationButtonOpensTheSearchThatFinishesTheFirstGuide() {
        val fragment = startMainScreen(server)
        val guides = fragment.win.landscapeTask
        runUntil { guides.currentGuide is InitialLocationSearchGuide }
        assertTrue(guides.currentGuide is InitialLocationSearchGuide)

        fragment.win.glThreadController.post { tap(fragment.win.landscapeView.screen.header.locationButton) }
        runUntil { fragment.locationSearch()?.isResumed == true }
        fragment.pickFromSearch("Ber", "Berlin")
        runUntil { guides.currentGuide !is InitialLocationSearchGuide }

        assertFalse(guides.currentGuide is InitialLocationSearchGuide)
        assertEquals("gn:2950159", YoModel.locationManager.fixedHomeId)
        fragment.assertHudShows("Berlin")
    }
}
