package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays humidity
 */
class HumidityItem : WeatherTextItem() {
    /**
     * This looks up its own "[humidity]" child; DewPointItem uses "[dewPoint]".
     */
    private val humidity by lazy { inspector.findTextField("[humidity]") }

    override fun getLabel(): String {
        return WeatherUtil.formatHumidity(inspector.moment.weather)
    }

    override fun getTextField(): TextField {
        return humidity
    }
}
