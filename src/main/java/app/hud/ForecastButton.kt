/*
 * Shows a weather forecast button that is not interactive, using the stage's small font and
 * localized text, and sets it up once the container is added to a stage.
 */
package app.hud

import app.locale.Localizer
import app.ui.Button2
import ui.scroll.SkinnedContainer

class ForecastButton : SkinnedContainer(createButton()) {

    /**
     * Styling waits until the container is on a stage, because the skin styles come from the
     * stage's uiManager.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val textStyle = checkNotNull(requireStage().uiManager.skinStyles).smallFontStyle
        val forecastButton = getSkin() as Button2
        forecastButton.fontStyle = textStyle
        forecastButton.ensureLabel().setText(Localizer.get("Weather forecast"))
        forecastButton.setInteractive(false)
        forecastButton.apply()
    }

    companion object {
        private fun createButton(): Button2 {
            return Button2()
        }
    }
}
