package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.host.HostStart
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetProvider

/**
 * The home-screen widgets as the launcher drives them: APPWIDGET_UPDATE to the provider the manifest declares.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetUpdateTest {
    @get:Rule
    val rule = StandInServerRule()

    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    private fun update(provider: Class<out AppWidgetProvider>, widgetId: Int) {
        val component = ComponentName(context, provider)
        shadowOf(manager).bindAppWidgetId(widgetId, component)
        // As the system delivers a broadcast to a manifest receiver: a new instance of the declared class
        // (Robolectric's sendBroadcast hands an explicit intent to every provider with the action).
        provider.getDeclaredConstructor().newInstance().onReceive(context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
    }

    @Test
    fun eachWidgetKindShowsItsLocationsTemperature() {
        val host = HostStart.loadHost()
        val temperature = HostStart.loadLondonWeather(host)
        val providers = listOf(MiniWidgetProvider::class.java, NanoWidgetProvider::class.java,
            ForecastWidgetProvider::class.java, InspectorWidgetProvider::class.java,
            ClockWidgetProvider::class.java, ClockSmallWidgetProvider::class.java)
        for ((i, provider) in providers.withIndex()) {
            val widgetId = 10 + i
            host.model.widgetSettings.addWidget(WidgetInfo(widgetId, i + 1, HostStart.LONDON))
            update(provider, widgetId)
        }
        for ((i, provider) in providers.withIndex()) {
            val shown = { shadowOf(manager).getViewFor(10 + i)?.let { HostStart.texts(it) } ?: emptyList() }
            HostStart.waitFor(5000) { shown().any { it.startsWith(temperature) } }
            assertTrue("${provider.simpleName}: ${shown()}", shown().contains("London"))
        }
    }
}
