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
    private val humidity by lazy { inspector.findChild("[humidity]") }

    override fun formatValue(): String {
        return WeatherUtil.formatHumidity(inspector.moment.weather)
    }

    override fun getValueText(): TextField {
        return humidity
    }
}
