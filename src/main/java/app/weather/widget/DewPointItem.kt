package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays dew point
 */
class DewPointItem : WeatherTextItem() {
    /**
     * This looks up the same "[humidity]" child that HumidityItem uses, so both items write into
     * one field.
     */
    private val dewPoint by lazy { inspector.findTextField("[humidity]") }

    override fun getLabel(): String {
        return WeatherUtil.formatDewPoint(inspector.moment.weather)
    }

    override fun getTextField(): TextField {
        return dewPoint
    }
}
