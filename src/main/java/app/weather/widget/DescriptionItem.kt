/*
 * Fills the "[description]" text field with WeatherUtil's formatted description of the inspector's
 * moment weather; the field is found lazily on first access.
 */
package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

/**
 * displays weather description
 */
class DescriptionItem : WeatherTextItem() {
    private val description by lazy { inspector.findTextField("[description]") }

    override fun getLabel(): String {
        return WeatherUtil.formatDescription(inspector.moment.weather)
    }

    override fun getTextField(): TextField {
        return description
    }
}
