package app.hud

import app.WindowModel
import app.snooze.SnoozePanel
import inspector.SheetView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location

/**
 * What the tablet and TV screen reaches of its window: the window's location holder and the panel
 * of its TV buttons (snooze, set as home).
 */
class MainController(private val screen: HudScreen) {
    fun getLocationManager(): WindowModel = screen.view.locationHolder

    fun getForecastPanel(): ForecastPanel = ForecastPanel(screen)
}

/**
 * The TV buttons' actions on the window's location and its alarm prompt.
 */
class ForecastPanel(private val screen: HudScreen) {
    /**
     * The snooze button: an alarm prompt that shows is answered as its own snooze button does.
     * Only the phone screen has an alarm prompt.
     */
    fun snooze() {
        val panel: SnoozePanel = (screen as? AppPhoneScreen)?.alarmPromptController ?: return
        if (panel.isShown()) panel.snooze()
    }

    /**
     * The "Set as Home" button: the location becomes the fixed home.
     */
    fun showForecast(locationId: String) {
        val locationManager = YoModel.locationManager
        locationManager.fixedHomeId = locationId
        locationManager.apply()
    }
}

/**
 * The window's current location, in the call form of the HUD's callers.
 */
fun WindowModel.getLocation(): Location = location

/**
 * Shows or hides the inspector inside the sheet (the screen hides it while the HUD's own
 * inspector shows, so that two do not show at once); the sheet itself stays.
 */
fun SheetView.setInspectorVisible(value: Boolean) {
    view.isVisible = value
}
