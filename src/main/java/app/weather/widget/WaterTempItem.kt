/*
 * Shows the water swimming temperature in the [water] field, hiding the field when there is no
 * weather or the temperature is not provided.
 */
package app.weather.widget

import font.TextField
import app.locale.localize
import yo.lib.mp.model.weather.WeatherUtil

class WaterTempItem : WeatherTextItem() {

    private val valueText by lazy { inspector.findTextField("[water]") }

    override fun getTextField(): TextField = valueText

    /**
     * Visibility is set before super.update, since getLabel returns ? for a hidden field instead
     * of formatting.
     */
    override fun update() {
        val weather = inspector.momentModel.weather
        valueText.isVisible = weather.have && weather.water.swimmingTemperature.isProvided
        super.update()
    }

    override fun getLabel(): String {
            if (!valueText.isVisible) return "?"
            val weather = inspector.momentModel.weather
            val temp = weather.water.swimmingTemperature
            return localize("Water") + " " + WeatherUtil.formatTemperature(weather, temp, false, false)
        }
}
