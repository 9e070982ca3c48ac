package app.hud

import app.indicator.TimeIndicator

/**
 * The time indicator of a screen: the local time of the window's moment, shown in the regular
 * display mode only.
 */
class TimeIndicatorController(private val screen: HudScreen) {
    val indicator = TimeIndicator(screen.view.locationHolder.momentModel.moment)

    fun update() {
        indicator.isVisible = screen.displayMode == 0
    }

    fun dispose() {
        indicator.dispose()
    }
}
