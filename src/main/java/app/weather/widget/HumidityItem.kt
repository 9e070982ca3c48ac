package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays humidity
 */
class HumidityItem : WeatherTextItem() {
    /**
     * This shares the "[humidity]" child with DewPointItem, so whichever item updates last decides
     * the shown text.
     */
    private val humidity by lazy { inspector.findTextField("[humidity]") }

    override fun getLabel(): String {
        return WeatherUtil.formatHumidity(inspector.moment.weather)
    }

    override fun getTextField(): TextField {
        return humidity
    }
}
