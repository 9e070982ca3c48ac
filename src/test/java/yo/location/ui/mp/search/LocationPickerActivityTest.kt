package yo.location.ui.mp.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import org.robolectric.annotation.Config
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The picker that a widget's configuration opens: a place typed in is found on the stand-in server, and
 * the row clicked goes back to the caller as its location id and becomes a recent location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationPickerActivityTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun locationFoundBySearchIsPicked() {
        // the model loads as the picker waits for it, then the app is pointed at the stand-in server
        val load = YoModel.requestAccess()
        load.start()
        waitFor { load.isFinished }
        rule.pointAppAtServer()
        // as WidgetConfigurator.openLocationPicker() starts it
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity::class.java)
        val controller = Robolectric.buildActivity(LocationPickerActivity::class.java, intent).setup()
        val activity = controller.get()
        waitFor { activity.findViewById<EditText>(R.id.editor) != null }

        activity.findViewById<EditText>(R.id.editor).setText("Lond")
        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.location_picker) as LocationSearchFragment
        waitFor { fragment.controller.items.value.any { it is LocationListItem && it.secondaryName == "London" } }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = fragment.controller.items.value.indexOfFirst { it is LocationListItem && it.secondaryName == "London" }
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        waitFor { activity.isFinishing }

        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("gn:2643743", result.resultIntent.getStringExtra("locationId"))
        assertTrue(YoModel.locationManager.hasRecent("2643743"))
    }
}
