/*
 * Hosts LocationSearchFragment in a bare AppCompatActivity, types text through the search view's
 * textEvent, and pumps the main looper until London appears. It then checks that the search view
 * shows as many items as the controller holds. Finally it opens the row menu twice through the
 * press signal and clicks the first item of the latest popup, expecting exactly one activity
 * request.
 */
package yo.location.ui.mp.search

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import app.data.result.ActivityRequest
import search.ItemPressEvent
import stubs.server.StandInServerRule
import yo.app.R

/** Text typed into the search screen is looked up and the locations found are listed in it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationSearchFragmentTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun typedTextListsTheLocationsFound() {
        val activityController = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so the activity already has MainTheme when it creates its
        // views.
        activityController.get().setTheme(R.style.MainTheme)
        val activity = activityController.setup().get()
        val fragment = LocationSearchFragment()
        // commitNow attaches the fragment at once, so its searchView exists on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        fragment.searchView.textEvent.dispatch("Lond")
        val deadline = System.currentTimeMillis() + 10000
        // The loop polls for up to 10 s and does not fail on a timeout; the checks below catch it.
        while (fragment.controller.items.value.none { it is LocationListItem && it.secondaryName == "London" } &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // One more idle lets the search view catch up with the controller's last items before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle()

        val found = fragment.controller.items.value.filterIsInstance<LocationListItem>()
        assertEquals(listOf("London"), found.map { it.secondaryName })
        // The search view shows exactly the controller's items, headers included.
        assertEquals(fragment.controller.items.value.size, fragment.searchView.itemCount)

        // The row's menu opened twice: one choice in the last menu acts once.
        val requests = ArrayList<ActivityRequest?>()
        fragment.controller.onActivityRequest.add { requests.add(it) }
        // Each press opens a menu for the row, so two presses leave two menus.
        repeat(2) { fragment.searchView.searchViewItemCallback.pressSignal.dispatch(ItemPressEvent(fragment.searchView, found[0])) }
        // Only the most recent popup is clicked.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        // One request shows that a single choice in the last menu acts once, even though the row's
        // menu was opened twice.
        assertEquals(1, requests.size)
    }
}
