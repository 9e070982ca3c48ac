/*
 * Builds a new WidgetHost for the stored application each time it is invoked.
 */
package app.host

import widget2.WidgetHost
import yo.host.YoWindowApplication

internal class WeatherManagerProvider(private val application: YoWindowApplication) : () -> WidgetHost {

    override fun invoke(): WidgetHost {
        return WidgetHost(application)
    }
}
