package app.hud

import app.locale.Localizer
import app.ui.Button2
import widget.ButtonPanel

/**
 * A non-interactive, localized "Weather forecast" label styled as a button.
 */
class ForecastButton : ButtonPanel(createButton()) {

    /**
     * Styling waits until the button is added, because the fonts come from the stage.
     */
    override fun doAdded() {
        val textStyle = requireStage().display.getFonts().getDefaultStyle()
        val forecastButton = button as Button2
        forecastButton.setTextStyle(textStyle)
        forecastButton.getTextField().text = Localizer.get("Weather forecast")
        forecastButton.setInteractive(false)
        forecastButton.apply()
    }

    companion object {
        private fun createButton(): Button2 {
            return Button2()
        }
    }
}
