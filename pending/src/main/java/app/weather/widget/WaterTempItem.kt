package app.weather.widget

import app.locale.localize
import yo.lib.mp.model.weather.WeatherUtil

class WaterTempItem : WeatherTextItem() {

    override val label by lazy { inspector.findTextField("[water]") }

    override fun update() {
        val weather = inspector.momentModel.weather
        // Visibility is set before super.update, because the text getter reads it to choose the
        // placeholder.
        label.isVisible = weather.have && weather.water.swimmingTemperature.isProvided
        super.update()
    }

    override val text: String
        get() {
            if (!label.isVisible) return "?"
            val weather = inspector.momentModel.weather
            val temp = weather.water.swimmingTemperature
            // Formats the swimming temperature, not the air temperature, using the same units.
            return localize("Water") + " " + WeatherUtil.formatTemperature(weather, temp, false, false)
        }
}
