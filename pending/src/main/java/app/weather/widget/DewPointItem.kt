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
    private val dewPoint by lazy { inspector.findChild("[humidity]") }

    override fun formatValue(): String {
        return WeatherUtil.formatDewPoint(inspector.moment.weather)
    }

    override fun getValueText(): TextField {
        return dewPoint
    }
}
