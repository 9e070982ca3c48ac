/*
 * Drives PritaVanActivity, the landscape organizer started for #home, from choosing a landscape to
 * returning it. The test waits for the categories list to fill, then lays it out at 1080×1920 so
 * that RecyclerView creates child views. It clicks the third grid item of the first category,
 * starts the LandscapeCardActivity the organizer asked for, clicks its Open button and passes the
 * card's result back to the organizer. It ends by checking that the organizer finished with
 * RESULT_OK and the landscape id.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * The landscape organizer, opened as the TV root opens it: a landscape clicked in its grid opens in its card,
 * and "Open" on the card brings the organizer back to its caller with that landscape selected.
 */
@RunWith(RobolectricTestRunner::class)
class PritaVanScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    /**
     * Runs the main looper without moving its clock until done holds, 10 s at most; a timeout
     * returns silently, so the next assertion reports it.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Under Robolectric a RecyclerView creates no item views until it is measured and laid out;
     * exact specs give it a full 1080×1920.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    @Test
    fun landscapeChosenInTheOrganizerOpens() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PritaVanActivity::class.java).putExtra("locationId", "#home")
        val organizer = Robolectric.buildActivity(PritaVanActivity::class.java, intent).setup().get()
        waitFor { (organizer.findViewById<RecyclerView>(R.id.categories_list)?.adapter?.itemCount ?: 0) > 0 }
        val categories = organizer.findViewById<RecyclerView>(R.id.categories_list)
        layout(categories)
        // the first category is the landscapes built into the app, the town third
        val grid = categories.getChildAt(0).findViewById<RecyclerView>(R.id.list)
        layout(grid)
        // The third item is clicked, and the organizer starts the card for a result.
        grid.getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val cardIntent = shadowOf(organizer).nextStartedActivityForResult.intent
        assertEquals(LandscapeCardActivity::class.java.name, cardIntent.component!!.className)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, cardIntent).setup().get()
        val open = { card.findViewById<RecyclerView>(R.id.recycler_view)?.findViewById<Button>(R.id.button) }
        // Lays out again on each poll because the card's list fills after loading; Open counts as
        // ready once its text is set.
        waitFor { layout(card.window.decorView); open()?.text?.isNotEmpty() == true }
        open()!!.performClick()
        waitFor { card.isFinishing }
        assertEquals("com.yowindow.town", shadowOf(card).resultIntent.data.toString())

        // The card's result is handed over by hand against the same request intent.
        shadowOf(organizer).receiveResult(cardIntent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        waitFor { organizer.isFinishing }
        assertTrue(organizer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals("com.yowindow.town", shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
    }
}
