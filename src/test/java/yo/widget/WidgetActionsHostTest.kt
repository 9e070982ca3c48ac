package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.activity.MainActivity
import yo.app.R
import yo.host.HostStart
import yo.lib.mp.model.weather.WeatherManager
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.NanoWidgetProvider

/**
 * What the launcher sends a shown widget: a tap on it, its refresh button, its removal.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetActionsHostTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    private fun send(provider: Class<out AppWidgetProvider>, intent: Intent) {
        provider.getDeclaredConstructor().newInstance().onReceive(context, intent.setComponent(ComponentName(context, provider)))
    }

    private fun show(provider: Class<out AppWidgetProvider>, widgetId: Int): View {
        shadowOf(manager).bindAppWidgetId(widgetId, ComponentName(context, provider))
        send(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        HostStart.waitFor { shadowOf(manager).getViewFor(widgetId)?.let { HostStart.texts(it) }?.contains("London") == true }
        return shadowOf(manager).getViewFor(widgetId)
    }

    /** The broadcasts a click sent, handed to a new instance of the provider as the system would. */
    private fun deliverBroadcasts(provider: Class<out AppWidgetProvider>) {
        val sent = shadowOf(context).broadcastIntents.toList()
        shadowOf(context).clearBroadcastIntents()
        for (intent in sent) send(provider, intent)
    }

    @Test
    fun aTapOpensTheAppTheRefreshButtonReloadsTheWeatherAndARemovedWidgetIsForgotten() {
        val host = HostStart.loadHost()
        HostStart.loadLondonWeather(host)
        val settings = host.model.widgetSettings
        settings.addWidget(WidgetInfo(31, 2, HostStart.LONDON))
        settings.addWidget(WidgetInfo(32, 4, HostStart.LONDON))

        // a tap on the widget goes to its provider, which opens the app at the widget's location
        show(NanoWidgetProvider::class.java, 31).findViewById<View>(R.id.widget_background).performClick()
        deliverBroadcasts(NanoWidgetProvider::class.java)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(HostStart.LONDON, opened.getStringExtra("locationId"))

        // the refresh button reaches the host's receiver, which downloads the weather again
        val request = host.model.locationManager.createWeatherRequest(HostStart.LONDON, "current")
        val downloaded = { WeatherManager.getCache().getRecord(request, false)?.downloadTimeAsDate ?: 0L }
        // the last download was a minute ago (a manual refresh within 5 s of it is answered from the cache)
        WeatherManager.getCache().getRecord(request, false)!!.setDownloadTime(System.currentTimeMillis() - 60000)
        val before = downloaded()
        show(InspectorWidgetProvider::class.java, 32).findViewById<View>(R.id.btn_refresh).performClick()
        HostStart.waitFor { downloaded() > before }

        // the launcher's removal and the app's own remove action forget the widget
        send(NanoWidgetProvider::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31))
        send(InspectorWidgetProvider::class.java, Intent("yo.widget.ACTION_REMOVE_WIDGET")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 32))
        HostStart.waitFor { settings.findWidget(31) == null && settings.findWidget(32) == null }
        assertNull(host.settings.getController(31))
        assertNull(host.settings.getController(32))
    }
}
