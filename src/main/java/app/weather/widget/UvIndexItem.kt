/*
 * Shows the UV index in the [uvIndex] field, hiding the field when there is no weather or no
 * provided index.
 */
package app.weather.widget

import font.TextField
import app.locale.localize

class UvIndexItem : WeatherTextItem() {

    private val valueText by lazy { inspector.findTextField("[uvIndex]") }

    override fun getTextField(): TextField = valueText

    /**
     * Visibility is set before super.update because getLabel reads it and returns ? for a hidden
     * field.
     */
    override fun update() {
        val weather = inspector.momentModel.weather
        valueText.isVisible = weather.have && weather.ultraVioletIndex.isProvided
        super.update()
    }

    override fun getLabel(): String {
            if (!valueText.isVisible) return "?"
            val ui = inspector.momentModel.weather.ultraVioletIndex
            return localize("UV index") + " " +  ui.value
        }
}
