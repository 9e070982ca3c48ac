package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays dew point
 */
class DewPointItem : WeatherTextItem() {
    /**
     * This looks up its own "[dewPoint]" child, separate from the "[humidity]" child that HumidityItem uses.
     */
    private val dewPoint by lazy { inspector.findTextField("[dewPoint]") }

    override fun getLabel(): String {
        return WeatherUtil.formatDewPoint(inspector.moment.weather)
    }

    override fun getTextField(): TextField {
        return dewPoint
    }
}
