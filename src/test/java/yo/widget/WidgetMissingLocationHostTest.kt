/*
 * Registers widget 21 for a location that has no info yet and sends an update broadcast to a new
 * NanoWidgetProvider. The test expects no controller at first, while the info downloads into
 * LocationInfoCollection. The same update is sent again only after the info is there, and then the
 * rendered view should show "Prague".
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.lib.mp.model.location.LocationInfoCollection
import yo.widget.small.NanoWidgetProvider

/**
 * A widget whose location the app does not know yet: the update skips it and downloads the location's info, and the
 * next update shows it.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetMissingLocationHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun anUnknownLocationIsDownloadedAndShownOnTheNextUpdate() {
        // Called before the host loads, so that the first update can download the location info.
        HostStart.validatedNetwork()
        val context = RuntimeEnvironment.getApplication()
        val manager = AppWidgetManager.getInstance(context)
        val host = HostStart.loadHost()
        val prague = "gn:3067696"
        host.model.widgetSettings.addWidget(WidgetInfo(21, 2, prague))
        val component = ComponentName(context, NanoWidgetProvider::class.java)
        shadowOf(manager).bindAppWidgetId(21, component)
        // The same intent serves both updates; only the state of LocationInfoCollection differs
        // between them.
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(21))

        NanoWidgetProvider().onReceive(context, update)
        // Checked right after the first update, before any download could finish.
        assertNull(host.settings.getController(21))
        HostStart.waitFor { LocationInfoCollection.getOrNull(prague) != null }

        // A fresh provider instance again, as the system makes for each broadcast.
        NanoWidgetProvider().onReceive(context, update)
        HostStart.waitFor { shadowOf(manager).getViewFor(21)?.let { HostStart.texts(it) }?.contains("Prague") == true }
    }
}
