/*
 * Reports whether the current-location option is active and gives its translated label. It
 * dispatches changeEvent whenever the host's state or geolocation mode changes, so listeners can
 * read isActive again.
 */
package yo.location.ui.mp.search

import app.locale.Localizer
import rs.lib.mp.event.Signal

class CurrentLocationController(private val host: LocationSearchController) {
    val changeEvent: Signal<CurrentLocationController?> = Signal()
    private val label: String = Localizer.translate("Use current location")

    init {
        host.state.addLambda { changeEvent.dispatch(this@CurrentLocationController) }
        host.geoLocationMode.addLambda { changeEvent.dispatch(this@CurrentLocationController) }
    }

    /**
     * True in the initial home search with geolocation state, or whenever geolocation mode is on.
     */
    val isActive: Boolean
        get() = (host.state.value == LocationSearchController.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION || host.geoLocationMode
            .value)

    val labelText: String
        get() = label
}
