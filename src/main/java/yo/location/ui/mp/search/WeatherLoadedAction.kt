/*
 * Runs when weather for one location has loaded. It finds the first LocationListItem with that id
 * in the controller's items, refreshes its weather and dispatches itemChangeSignal with its
 * position. If no row matches, it does nothing.
 */
package yo.location.ui.mp.search

import app.common.Log2
import app.core.SuggestionItem

internal class WeatherLoadedAction(
    private val controller: LocationSearchController,
    private val locationId: String,
) : () -> Unit {
    override fun invoke() {
        val list = controller.items.value
        val i = list.indexOfFirst {
            it is LocationListItem && locationId == it.locationId
        }
        if (i == -1) return
        Log2.debug(
            "LocationSearchController",
            "onWeatherLoadingFinished: $locationId, position=$i"
        )
        val item = list[i]
        val info = (item as LocationListItem)
        controller.updateItemWeather(info)
        controller.itemChangeSignal.dispatch(i)
    }
}
