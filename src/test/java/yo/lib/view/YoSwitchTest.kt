/*
 * Builds a YoSwitch in a context themed with AppTheme and checks that each click flips it and
 * tells the listener the new state. It also checks that the summary view is hidden for a null
 * summary and shown for text.
 */
package yo.lib.view

import android.view.ContextThemeWrapper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.app.R

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YoSwitchTest {

    /**
     * The theme wrapper gives the view the app theme's attributes, which the plain application
     * context does not carry.
     */
    private fun newSwitch() =
        YoSwitch(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

    @Test
    fun clickOnRowFlipsToggleAndTellsListener() {
        val view = newSwitch()
        val seen = mutableListOf<Boolean>()
        view.setOnCheckedChangeListener { _, checked -> seen.add(checked) }

        view.performClick()
        assertTrue(view.isChecked())
        view.performClick()
        assertFalse(view.isChecked())
        // The listener is called once per click, with the state after that click.
        assertEquals(listOf(true, false), seen)
    }

    @Test
    fun nullSummaryHidesItAndTextShowsIt() {
        val view = newSwitch()
        // The summary is a child view with id R.id.summary, so its visibility can be read
        // directly.
        val summary = view.findViewById<View>(R.id.summary)!!

        view.setSummary(null)
        assertEquals(View.GONE, summary.visibility)
        view.setSummary("on")
        assertEquals(View.VISIBLE, summary.visibility)
    }
}
