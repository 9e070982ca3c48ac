package app.weather.widget

import yo.lib.mp.model.weather.WeatherUtil

class UpdateTimeItem : WeatherTextItem() {

    override val label by lazy { inspector.findTextField("[updateTime]") }

    override val text: String
        get() {
            val model = inspector.momentModel
            val momentWeather = model.weather
            // The update time is formatted in the location's time zone, not the device's.
            return WeatherUtil.formatUpdateTime(momentWeather, model.moment.getTimeZone())
        }
}
