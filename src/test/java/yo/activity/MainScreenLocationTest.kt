package yo.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import tutorial.InitialLocationSearchGuide
import yo.app.R
import yo.host.ui.landscape.PritaVanActivity
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherUtil
import yo.location.ui.mp.properties.LocationPropertiesActivity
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

/** Lays [view] out on a phone's screen, so that its lists make their rows. */
internal fun layout(view: View) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1920)
}

/** Starts the activity that [caller] asked for with [intent], as the system would, and gives its result back once it finishes. */
internal fun <T : Activity> answer(caller: Activity, intent: Intent, type: Class<T>, use: (T) -> Unit) {
    val activity = Robolectric.buildActivity(type, Intent(intent).setClass(caller, type)).setup().get()
    use(activity)
    runUntil { activity.isFinishing }
    shadowOf(caller).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
}

/** The town's tile in the landscape [organizer]: the third of its first category, the landscapes built into the app. */
internal fun townTile(organizer: Activity): View {
    runUntil { (organizer.findViewById<RecyclerView>(R.id.categories_list)?.adapter?.itemCount ?: 0) > 0 }
    val categories = organizer.findViewById<RecyclerView>(R.id.categories_list)
    layout(categories)
    val grid = categories.getChildAt(0).findViewById<RecyclerView>(R.id.list)
    layout(grid)
    return grid.getChildAt(2)
}

/**
 * The location properties' Landscape row (from the search's row menu over the main screen) opens the landscape
 * organizer; the landscape chosen there (its card's "Open") becomes the location's landscape on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenLocationLandscapeTest : ServerStart() {
    @Test
    fun theLandscapePickedInThePropertiesShowsOnTheMainScreen() {
        val fragment = startMainScreen(server)
        val main = fragment.requireActivity()
        fragment.openLocationSearch()
        runUntil { fragment.locationSearch()?.isResumed == true }
        val search = fragment.locationSearch()!!.controller
        val home = search.items.value.filterIsInstance<LocationListItem>().first { it.isHome }
        search.onSuggestionSelected(home)
        search.onItemMenuSelected(0, home)

        answer(main, shadowOf(main).nextStartedActivityForResult.intent, LocationPropertiesActivity::class.java) { properties ->
            runUntil { properties.findViewById<View>(R.id.landscape_section) != null }
            properties.findViewById<View>(R.id.landscape_section).performClick()
            val pick = shadowOf(properties).nextStartedActivityForResult.intent
            val picker = properties.packageManager.resolveActivity(pick, 0)!!.activityInfo.name
            assertEquals(PritaVanActivity::class.java.name, picker)
            answer(properties, pick, PritaVanActivity::class.java) { organizer ->
                townTile(organizer).performClick()
                runUntil { shadowOf(organizer).peekNextStartedActivityForResult() != null }
                answer(organizer, shadowOf(organizer).nextStartedActivityForResult.intent, LandscapeCardActivity::class.java) { card ->
                    val open = { card.findViewById<RecyclerView>(R.id.recycler_view)?.findViewById<Button>(R.id.button) }
                    runUntil { layout(card.window.decorView); open()?.text?.isNotEmpty() == true }
                    open()!!.performClick()
                }
            }
            properties.onBackPressed()
        }

        val landscape = { fragment.win.landscapeView.landscapeController.landscape.info?.id }
        runUntil { landscape() == "com.yowindow.town" }
        assertEquals("com.yowindow.town", YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.resolveHomeId()))
        assertEquals("com.yowindow.town", landscape())
    }
}
