package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays feels like
 */
class FeelsLikeItem : WeatherTextItem() {
    /**
     * Resolved lazily on first access; inspector must already have a "[feelsLike]" child at that
     * point.
     */
    private val feelsLike by lazy { inspector.findChild("[feelsLike]") }

    override fun formatValue(): String {
        return WeatherUtil.formatFeelsLike(inspector.moment.weather)
    }

    override fun getValueText(): TextField {
        return feelsLike
    }
}
