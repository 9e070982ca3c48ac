package yo.weather.ui.mp.viewmodel

import app.locale.Localizer
import rs.lib.mp.event.Signal
import viewmodel.BaseViewModel
import weather.settings.PropertyViewState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.viewmodel.CheckBoxViewState
import yo.lib.mp.viewmodel.DialogState
import yo.lib.mp.viewmodel.ViewState
import yo.lib.mp.viewmodel.WindowTransitionState

/**
 * The weather settings screen: the current weather and forecast providers and the home location's
 * own weather, each opening its settings screen, and the report weather button. The rows 2 to 4
 * (water temperature, UV index, chance of rain) have no options in the model, so no state is
 * given for them and they stay as laid out.
 */
class WeatherSettingsViewModel : BaseViewModel() {
    /** Row 0: the current weather provider (or the home location's station). */
    val primaryProperty = Signal<PropertyViewState>()
    /** Row 1: the forecast provider. */
    val secondaryProperty = Signal<PropertyViewState>()
    /** Row 5: the home location's own providers. */
    val tertiaryProperty = Signal<PropertyViewState>()
    val checkBoxA = Signal<CheckBoxViewState>()
    val checkBoxB = Signal<CheckBoxViewState>()
    val checkBoxC = Signal<CheckBoxViewState>()
    val windowTransition = Signal<WindowTransitionState>()
    val viewState = Signal<ViewState>()
    var retryDialog: ((DialogState) -> Unit)? = null
    var decisionDialog: ((DialogState) -> Unit)? = null

    /** The home location, whose station and own providers the rows show. */
    val locationInfo: LocationInfo
        get() = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())

    private var started = false

    fun start() {
        started = true
        update()
    }

    fun stop() {
        started = false
    }

    private fun update() {
        primaryProperty.dispatch(property(ID_CURRENT, Localizer.get("Current weather"), providerName("current")))
        secondaryProperty.dispatch(property(ID_FORECAST, Localizer.get("Weather forecast"), providerName("forecast")))
        tertiaryProperty.dispatch(property(ID_LOCATION, locationInfo.formatTitle(), ""))
        viewState.dispatch(ViewState(Localizer.get("Report weather")))
    }

    private fun providerName(requestId: String): String =
        WeatherManager.getProviderName(WeatherManager.resolveProviderId(requestId))

    private fun property(id: Int, title: String, summary: String): PropertyViewState {
        val state = PropertyViewState(true, id, title)
        state.subtitle = summary
        return state
    }

    fun onPropertyClick(id: Int) {
        val requestCode = when (id) {
            ID_CURRENT -> REQUEST_CURRENT
            ID_FORECAST -> REQUEST_FORECAST
            ID_LOCATION -> REQUEST_LOCATION
            else -> throw IllegalArgumentException("Unknown property $id")
        }
        windowTransition.dispatch(WindowTransitionState(requestCode))
    }

    /** Back from a settings screen: the rows show what it changed. */
    fun handleResult(requestCode: Int) {
        if (started) update()
    }

    fun setCheckBoxState(isChecked: Boolean, state: CheckBoxViewState) {
        state.checked = isChecked
    }

    fun acceptDecision() {
    }

    fun declineDecision() {
    }

    fun acceptRetry() {
        update()
    }

    fun cancelRetry() {
    }

    override fun doDispose() {
        started = false
        retryDialog = null
        decisionDialog = null
    }

    companion object {
        const val ID_CURRENT = 0
        const val ID_FORECAST = 1
        const val ID_LOCATION = 5
        const val REQUEST_CURRENT = 1
        const val REQUEST_FORECAST = 2
        const val REQUEST_LOCATION = 3
    }
}
