package app.weather.widget

import font.FontStyleFactory
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Unlike the other text items, builds its own text field from the inspector style.
 */
class TemperatureItem : WeatherTextItem() {

    override val label by lazy { FontStyleFactory.create(inspector.textFieldStyle) }

    override val text: String
        get() = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)
}
