package yo.location.ui.mp.search

import android.os.Looper
import locationsearch.LocationSearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import yo.lib.mp.model.YoModel

/**
 * A location typed into the search is found on the location server and, once picked, becomes a
 * recent location and goes to the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSearchControllerTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        // The loop stops on the condition or at the deadline without failing, so a timeout shows
        // up only in the checks that follow.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun locationFoundBySearchIsPicked() {
        val controller = LocationSearchController()
        var picked: LocationSearchResult? = null
        controller.onLocationSelected.add { picked = it }
        controller.start()
        controller.onQueryChanged("Lond")
        // The state is STATE_PROGRESS while the search runs, so waiting until it changes means the
        // answer has arrived.
        waitFor { controller.state.value != LocationSearchController.State.STATE_PROGRESS }

        val found = controller.items.value.filterIsInstance<LocationListItem>()
        // "Lond" must match London and nothing else.
        assertEquals(listOf("London"), found.map { it.secondaryName })
        controller.onItemClick(found[0])
        waitFor { picked != null }

        assertEquals("gn:2643743", picked!!.locationId)
        // The recent list holds the id without its "gn:" prefix.
        assertTrue(YoModel.locationManager.hasRecent("2643743"))
    }

    @Test
    fun unknownNameShowsNoResults() {
        val controller = LocationSearchController()
        controller.start()
        controller.onQueryChanged("Zzzz")
        waitFor { controller.state.value != LocationSearchController.State.STATE_PROGRESS }
        // After the search ends, an unknown name leaves the state at STATE_NO_RESULTS.
        assertEquals(LocationSearchController.State.STATE_NO_RESULTS, controller.state.value)
    }

    /** A screen recreated with a typed query searches it again, as the search view gives the text back. */
    @Test
    fun restoredQueryIsSearchedAgain() {
        val controller = LocationSearchController()
        // This listener feeds the restored text back into onQueryChanged, as the search view
        // would.
        controller.searchText.add { text: String? -> controller.onQueryChanged(text!!) }
        // The query is restored before start.
        controller.restoreState(mapOf("query" to "Lond"))
        controller.start()
        waitFor { controller.state.value != LocationSearchController.State.STATE_PROGRESS }

        assertEquals(listOf("London"), controller.items.value.filterIsInstance<LocationListItem>().map { it.secondaryName })
    }

    /** The main window opens what the search asks by its window ids; the picker takes its own request code. */
    @Test
    fun propertiesAndVoiceAskTheMainWindowByItsIds() {
        val controller = LocationSearchController()
        val window = ArrayList<Pair<Int, String?>>()
        val picker = ArrayList<Int>()
        controller.onWindowTransition.add { window.add(it.code to it.bundle?.getString("extra_location_id")) }
        controller.onActivityRequest.add { picker.add(it.code) }
        controller.start()
        // With no query typed, the first location item is the home; its id is "#home".
        val home = controller.items.value.filterIsInstance<LocationListItem>().first()

        controller.onSuggestionSelected(home)
        controller.onItemMenuSelected(0, home)
        controller.onVoiceClick()

        // The window gets two transitions, 9 with the home's id and 13 with no location id, and
        // the activity channel gets one request, 13; the two channels are told apart by the
        // channel and not by the number.
        assertEquals(listOf(9 to "#home", 13 to null), window)
        assertEquals(listOf(13), picker)
    }
}
