package weather.settings

import rs.lib.mp.RsError

// The form in which the station list reads an error's message.

internal fun RsError.getErrorMessage(): String? = errorMessage

// The forms in which the current weather settings call the station list.

fun StationListController.setItemChangedListener(listener: (StationItem) -> Unit) {
    itemChangedListener = listener
}

fun StationListController.setStationsChangedListener(listener: () -> Unit) {
    updateListener = listener
}

fun StationListController.requestStations() = loadStations()

/** A station row was shown: its current weather is asked for (once). */
fun StationListController.removeStation(item: StationItem) = requestWeather(item)

fun StationListController.dispose() = clearListeners()
