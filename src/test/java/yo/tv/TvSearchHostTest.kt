/*
 * Points the app at the rule's server and opens TvSearchActivity with that server's location URL.
 * It types a partial query and waits for a results row whose header starts with "London". Clicking
 * that row through the single RowsSupportFragment's item listener should finish the activity with
 * RESULT_OK, the location id and a name extra.
 */
package yo.tv

import android.app.Activity
import android.content.Intent
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.Row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart
import yo.lib.mp.model.server.YoServer

/**
 * The TV search, as the navigation's search orb opens it: a place typed in is found on the stand-in server, and
 * the row picked goes back to the navigation as its location id and name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSearchHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun placeFoundIsAnswered() {
        HostStart.loadHost()
        // Runs before the intent below reads YoServer.locationServerUrl.
        rule.pointAppAtServer()
        val intent = Intent(RuntimeEnvironment.getApplication(), TvSearchActivity::class.java)
            .putExtra("extraLocationServerUrl", YoServer.locationServerUrl)
        val activity = Robolectric.buildActivity(TvSearchActivity::class.java, intent).setup().get()
        val search = activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment

        search.onQueryTextChange("Lond")
        val rows = search.resultsAdapter
        // Rescans the adapter on each call, because results arrive asynchronously; any header that
        // begins with "London" matches.
        val london = { (0 until rows.size()).map { rows.get(it) as Row }.firstOrNull { it.headerItem.name.startsWith("London") } }
        HostStart.waitFor { london() != null }
        val list = search.childFragmentManager.fragments.filterIsInstance<RowsSupportFragment>().single()
        // Only the item and its row are given, so the view holders are null.
        list.onItemViewClickedListener.onItemClicked(null, london()!!.headerItem, null, london())
        // The result is read only after the activity has begun finishing.
        HostStart.waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("gn:2643743", shadowOf(activity).resultIntent.getStringExtra("extraLocationId"))
        assertTrue(shadowOf(activity).resultIntent.hasExtra("extraName"))
    }
}
