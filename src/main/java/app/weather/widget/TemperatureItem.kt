/*
 * Supplies a text field created from the inspector's text style and, as its label, the current
 * weather's temperature formatted by WeatherUtil.
 */
package app.weather.widget

import font.TextField
import font.FontStyleFactory
import yo.lib.mp.model.weather.WeatherUtil

class TemperatureItem : WeatherTextItem() {

    private val valueText by lazy { FontStyleFactory.create(inspector.textFieldStyle) }

    override fun getTextField(): TextField = valueText

    override fun getLabel(): String = WeatherUtil.formatTemperature(inspector.momentModel.weather, false, false)
}
