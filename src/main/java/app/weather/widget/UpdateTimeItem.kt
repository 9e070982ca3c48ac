/*
 * Labels the [updateTime] text field with the weather's update time, formatted in the time zone of
 * the inspector's moment.
 */
package app.weather.widget

import font.TextField
import yo.lib.mp.model.weather.WeatherUtil

class UpdateTimeItem : WeatherTextItem() {

    private val valueText by lazy { inspector.findTextField("[updateTime]") }

    override fun getTextField(): TextField = valueText

    override fun getLabel(): String {
            val model = inspector.momentModel
            val momentWeather = model.weather
            return WeatherUtil.formatUpdateTime(momentWeather, model.moment.getTimeZone())
        }
}
