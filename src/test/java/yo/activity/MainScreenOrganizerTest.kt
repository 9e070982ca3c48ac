/*
 * Drives the organizer flow end to end under Robolectric. pick opens the overflow menu from the
 * window's header button, chooses its landscape item and waits for the organizer fragment. It then
 * taps the built-in landscape's cell in the first category. Robolectric only records the card
 * activity that this tap starts, so pick builds that card itself, presses its button and hands the
 * card's result back to the main activity by hand. The test calls pick twice in a row, so the
 * second call starts from the screen the first one left.
 */
package yo.activity

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.debug.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The organizer opened from the main screen's menu: a landscape tapped in its grid opens in its card, and "Open"
 * there makes it the main screen's landscape; a second pick replaces the first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenOrganizerTest : ServerStart() {
    private fun pick(fragment: MainFragment, id: String) {
        val screen = fragment.win.landscapeView.screen
        // The header button belongs to the window's GL display tree, not to a view, so the tap is
        // posted to run on that thread.
        fragment.win.glThreadController.post { tap(screen.header.regularButton) }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        runUntil { application.latestPopupWindow?.isShowing == true }
        val ids = fragment.overflowMenuController.viewModel.getMenuItems().map { it.id }
        // The row index is looked up among the view model's item ids, so the click still reaches
        // the "landscape" item if the menu's order changes.
        application.latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list).performItemClick(null, ids.indexOf("landscape"), 0)
        runUntil { fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.isVisible }
        // the first category holds the built-in landscapes, in their ids' order
        val grid = { fragment.requireView().findViewById<RecyclerView>(R.id.categories_list)?.getChildAt(0)?.findViewById<RecyclerView>(R.id.list) }
        val position = NativeLandscapeIds.IDS.indexOf(id)
        // A RecyclerView has holders only for rows it has laid out, so each pass scrolls again and
        // then checks whether the row's holder exists yet.
        runUntil { grid()!!.scrollToPosition(position); grid()!!.findViewHolderForAdapterPosition(position) != null }
        grid()!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val activity = fragment.requireActivity()
        var cardIntent: Intent? = null
        runUntil { cardIntent = shadowOf(activity).nextStartedActivity; cardIntent != null }
        assertEquals(LandscapeCardActivity::class.java.name, cardIntent!!.component!!.className)
        // Robolectric records the started card without creating it, so the test builds the card
        // from the same intent.
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, cardIntent!!).setup().get()
        val open = { card.findViewById<RecyclerView>(R.id.recycler_view)?.findViewById<Button>(R.id.button) }
        runUntil { open()?.text?.isNotEmpty() == true }
        open()!!.performClick()
        runUntil { card.isFinishing }
        // Hands the card's result code and intent back to the main activity, as the system would
        // once the card finishes.
        shadowOf(activity).receiveResult(cardIntent!!, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        val shown = { screen.landscapeNest.getLandscape()?.takeIf { it.isAttached }?.info?.id }
        runUntil { shown() == id }
        assertEquals(id, shown())
        // Also checks the choice stored for the main location, not only the landscape on screen.
        assertEquals(id, YoModel.landscapeManager.resolveLandscapeIdForLocationId(fragment.mainLocation.id))
    }

    @Test
    fun aLandscapeTappedInTheOrganizerBecomesTheMainScreensLandscape() {
        val fragment = startMainScreen(server)
        finishTutorial(fragment)
        pick(fragment, "com.yowindow.seaside")
        pick(fragment, "com.yowindow.station")
    }
}
