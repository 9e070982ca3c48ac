/*
 * Opens the organizer for #home and polls until the second category has items, measuring and
 * laying out the list each time so RecyclerView binds its children. The loop waits up to 15 s,
 * longer than the other tests' helpers. It then expects 14 landscapes and checks in
 * LandscapeInfoCollection that one of them, resolved from its short id, is not premium.
 */
package yo.host.ui.landscape

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/** The organizer downloads the showcase and lists its group's landscapes after the built-in ones. */
@RunWith(RobolectricTestRunner::class)
class ShowcaseOrganizerTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theShowcasesLandscapesAreListed() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PritaVanActivity::class.java).putExtra("locationId", "#home")
        val organizer = Robolectric.buildActivity(PritaVanActivity::class.java, intent).setup().get()
        val categories = { organizer.findViewById<RecyclerView>(R.id.categories_list) }
        // The labelled lambda answers 0 while the list, its second child or that child's adapter
        // does not exist yet, so the loop keeps polling.
        val showcase = showcase@{
            // the organizer is made once the host has started
            val list = categories() ?: return@showcase 0
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // getChildAt(1) is the second category, listed after the built-in one at index 0.
            list.getChildAt(1)?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0
        }
        val deadline = System.currentTimeMillis() + 15000
        while (showcase() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // the stand-in showcase: one group of the cities' 14 photo landscapes, none premium
        assertEquals(14, showcase())
        // serverInfo!! fails if no server info was recorded for that landscape.
        assertEquals(false, LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeId("640")).serverInfo!!.isPremium)
    }
}
