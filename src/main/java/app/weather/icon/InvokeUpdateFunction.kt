/*
 * Callback that stores the given connection state on the panel and redraws it.
 */
package app.weather.icon

internal class InvokeUpdateFunction(
    private val panel: WeatherStatePanel,
    private val connected: Boolean
) : () -> Unit {

    override fun invoke() {
        panel.isConnected = connected
        panel.refresh()
    }
}
