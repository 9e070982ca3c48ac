/*
 * Supplies the "[feelsLike]" text field and its label, the feels-like value that WeatherUtil
 * formats from the inspector's moment weather.
 */
package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays feels like
 */
class FeelsLikeItem : WeatherTextItem() {
    private val feelsLike by lazy { inspector.findTextField("[feelsLike]") }

    override fun getLabel(): String {
        return WeatherUtil.formatFeelsLike(inspector.moment.weather)
    }

    override fun getTextField(): TextField {
        return feelsLike
    }
}
