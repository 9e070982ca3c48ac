/*
 * Opens NanoWidgetConfigurationActivity for a bound widget id and then calls
 * host.settings.finishConfig directly. The create button should finish with RESULT_OK and the
 * widget id, and store the widget at "#home", which renders as London. Later calls move the widget
 * to a location put into LocationInfoCollection. A call with "gn:" throws IllegalArgumentException
 * and keeps the stored location. An id with no info keeps the widget but gives it no controller.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.host.HostStart
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

/**
 * The configuration screen the launcher opens for a new widget, and the rules of the host's finishConfig behind it.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigHostTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Gives an empty list until the manager holds a rendered view, so the waits can poll before
     * the first render.
     */
    private fun shown(widgetId: Int) = shadowOf(manager).getViewFor(widgetId)?.let { HostStart.texts(it) } ?: emptyList()

    @Test
    fun theScreenCreatesTheWidgetAtHomeAndFinishConfigMovesRejectsAndWaitsForLocations() {
        val host = HostStart.loadHost()
        HostStart.homeInLondon(host)
        HostStart.loadLondonWeather(host)
        // Binds the id to the provider so the manager can later hold a view for it.
        shadowOf(manager).bindAppWidgetId(41, ComponentName(context, NanoWidgetProvider::class.java))
        val controller = Robolectric.buildActivity(NanoWidgetConfigurationActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41)).setup()
        val activity = controller.get()
        HostStart.waitFor { activity.findViewById<View>(R.id.create_widget_button) != null }
        activity.findViewById<View>(R.id.create_widget_button).performClick()
        // Gives the click's asynchronous work time to set the result and store the widget.
        HostStart.idle(500)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The default of 0 makes a missing extra fail this check.
        assertEquals(41, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("#home", host.model.widgetSettings.findWidget(41)?.locationId)
        HostStart.waitFor { shown(41).contains("London") }

        // configured again, the widget moves to the new location
        val paris = "gn:2988507"
        // The Paris info is put first so finishConfig finds it and the widget renders, unlike the
        // unknown id below.
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"$paris","name":"Paris","path":"3017382/3012874/2988507","latitude":"48.85","longitude":"2.35","e_time_zone":"01:00"}}"""))
        host.settings.finishConfig(2, 41, paris, false)
        HostStart.waitFor { shown(41).contains("Paris") }
        // an empty location is refused and changes nothing
        assertThrows(IllegalArgumentException::class.java) { host.settings.finishConfig(2, 41, "gn:", false) }
        // Still Paris, which shows that the refused call stored nothing.
        assertEquals(paris, host.model.widgetSettings.findWidget(41)?.locationId)
        // a location the app does not know yet: the widget is kept, but gets no controller until its info is there
        host.settings.finishConfig(2, 42, "gn:3067696", false)
        assertNotNull(host.model.widgetSettings.findWidget(42))
        // Widget 42 was never bound or opened through the screen; its entry exists without a
        // controller.
        assertNull(host.settings.getController(42))
    }
}
