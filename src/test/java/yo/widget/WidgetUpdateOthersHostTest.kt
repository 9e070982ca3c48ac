/*
 * Checks that one APPWIDGET_UPDATE naming two Nano widgets, one set to a location other than
 * London and one to London, gives the first no controller yet still starts the second. Both ids
 * are bound to the same provider component and sent together in one EXTRA_APPWIDGET_IDS array, 21
 * before 22.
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
import yo.widget.small.NanoWidgetProvider

/**
 * One update for several widgets: a widget whose location the app does not know yet is skipped, the others start.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetUpdateOthersHostTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun anUnknownLocationDoesNotHoldUpTheOtherWidgets() {
        val context = RuntimeEnvironment.getApplication()
        val host = HostStart.loadHost()
        host.model.widgetSettings.addWidget(WidgetInfo(21, 2, "gn:3067696"))
        host.model.widgetSettings.addWidget(WidgetInfo(22, 2, HostStart.LONDON))
        val component = ComponentName(context, NanoWidgetProvider::class.java)
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(21, component)
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(22, component)

        NanoWidgetProvider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(21, 22)))
        // Checked right after onReceive returns; the wait below then shows that skipping widget 21
        // did not stop widget 22, which follows it in the same array.
        assertNull(host.settings.getController(21))
        HostStart.waitFor { host.settings.getController(22)?.isStarted == true }
    }
}
