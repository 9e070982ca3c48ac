/*
 * Fills the [visibility] text field with the current weather's visibility as formatted by
 * WeatherUtil.
 */
package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityItem : WeatherTextItem() {

    private val valueText by lazy { inspector.findTextField("[visibility]") }

    override fun getTextField(): TextField = valueText

    override fun getLabel(): String = WeatherUtil.formatVisibility(inspector.momentModel.weather)
}
