package app.weather.widget

import yo.lib.mp.model.weather.WeatherUtil

class VisibilityItem : WeatherTextItem() {

    /**
     * Formatting, including missing data, is left entirely to WeatherUtil.
     */
    override val label by lazy { inspector.findTextField("[visibility]") }

    override val text: String
        get() = WeatherUtil.formatVisibility(inspector.momentModel.weather)
}
