package yo.tv

import android.app.Activity
import android.content.Intent
import androidx.leanback.widget.SearchOrbView
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart
import yo.host.ui.landscape.PritaVanActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

/**
 * The TV start screen: the main window shows the home and its weather from the stand-in server; a place found
 * through the navigation's search orb joins the location list as the home and the main window switches to it;
 * the HUD's landscape button opens the organizer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvScreenHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun placeFoundBySearchBecomesTheShownHome() {
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        HostStart.waitFor { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment)?.view != null }
        val root = activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment
        val main = root.childFragmentManager.findFragmentById(R.id.tv_main) as MainFragment
        val weather = { main.win.landscapeView.locationHolder.momentModel.weather }
        HostStart.waitFor(40000) { runCatching { weather().have }.getOrDefault(false) }
        assertEquals("Sydney", main.win.model.location.mainInfo?.formatTitle())
        HostStart.loadHost()

        // the search orb opens the TV search, which answers the place picked
        activity.findViewById<SearchOrbView>(R.id.search_orb_view).performClick()
        val search = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TvSearchActivity::class.java.name, search.intent.component?.className)
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra("extraLocationId", HostStart.LONDON).putExtra("extraName", "London"))

        val navigation = root.childFragmentManager.findFragmentById(R.id.tv_navigation) as NavigationFragment
        val list = navigation.locationList.adapter as LocationAdapter
        assertEquals(listOf("London"), list.items.map { it.toString() })
        assertEquals(LocationId.normalizeId(HostStart.LONDON), YoModel.locationManager.fixedHomeId)
        HostStart.waitFor(20000) { main.win.model.location.mainInfo?.formatTitle() == "London" && weather().have }

        // the HUD's landscape button: the TV root that holds the main window opens the organizer
        shadowOf(activity).clearNextStartedActivities()
        main.win.nativeUi.onLandscapeButtonTapped()
        assertEquals(PritaVanActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
