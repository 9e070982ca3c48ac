package yo.weather.ui.mp

import app.data.result.ActivityRequest
import app.weather.ui.StationListAdapter
import rs.lib.mp.event.Signal
import ui.DeleteDialogRequest
import weather.settings.CurrentWeatherSettingsViewModel
import weather.settings.ListItem
import weather.settings.ProviderItem
import weather.settings.setStationsChangedListener

// The forms in which the current weather settings screen calls its view model and its list.

internal fun CurrentWeatherSettingsViewModel.setItemChangeListener(listener: (ListItem) -> Unit) {
    itemListener = listener
}

/** The Rallelix forecast offer (yes, no, or cancelled). */
internal fun CurrentWeatherSettingsViewModel.observeState(listener: (DeleteDialogRequest) -> Unit) {
    dialogRequestListener = listener
}

/** The question whether the location uses the chosen provider. */
internal fun CurrentWeatherSettingsViewModel.observeMessages(listener: (String) -> Unit) {
    questionListener = listener
}

internal fun CurrentWeatherSettingsViewModel.setLinkListener(listener: (String) -> Unit) {
    linkListener = listener
}

internal fun CurrentWeatherSettingsViewModel.observeMapRequests(listener: (ActivityRequest) -> Unit) {
    mapRequestListener = listener
}

/** The station picked on the map, to scroll to. */
internal fun CurrentWeatherSettingsViewModel.observeScrollRequests(listener: (ListItem) -> Unit) {
    stationSelectedListener = listener
}

/** A locked station was clicked: the unlock offer opens. */
internal fun CurrentWeatherSettingsViewModel.setSettingsOpener(listener: () -> Unit) {
    lockedStationListener = listener
}

/** The warning before a private station is chosen. */
internal fun CurrentWeatherSettingsViewModel.observeDialogRequests(listener: (DeleteDialogRequest) -> Unit) {
    confirmDialogListener = listener
}

/** The choice was saved: the screen closes. */
internal fun CurrentWeatherSettingsViewModel.setFinishListener(listener: () -> Unit) {
    onChanged = listener
}

internal fun CurrentWeatherSettingsViewModel.setRefreshListener(listener: () -> Unit) = setStationsChangedListener(listener)

internal fun CurrentWeatherSettingsViewModel.selectProvider(item: ProviderItem) = onProviderSelected(item)

internal fun <T> Signal<T>.removeObserver(f: (T) -> Unit) = removeLambda(f)

internal val ActivityRequest.requestCode: Int
    get() = code

internal var StationListAdapter.providerClickHandler: ((Int) -> Unit)?
    get() = onPositionSelected
    set(value) {
        onPositionSelected = value
    }

internal fun StationListAdapter.setStationClickHandler(handler: (Int) -> Unit) {
    onStationClick = handler
}

/** Every row as it is shown. */
internal fun StationListAdapter.setItemClickListener(listener: (ListItem) -> Unit) {
    onStationBound = listener
}

/** The error row's Retry button. */
internal fun StationListAdapter.setReloadListener(listener: () -> Unit) {
    onHeaderAction = listener
}

/** The "Add your weather station" row. */
internal fun StationListAdapter.setRetryListener(listener: () -> Unit) {
    onAddCustomClick = { listener() }
}

/** The stations header's Map button. */
internal fun StationListAdapter.setProviderPickListener(listener: () -> Unit) {
    onProviderClick = { listener() }
}

internal fun StationListAdapter.indexOf(item: ListItem): Int = indexOfStation(item)

internal fun StationListAdapter.updateItem(item: ListItem) = notifyStationChanged(item)
