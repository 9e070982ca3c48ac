/*
 * Turns an optional temperature forecast into the texts, icons and color of a notification.
 * Callers set weather, unit and referenceValue, then call build, which starts a fresh
 * NotificationText and runs the top-text, icon, bottom-text and time steps in that order against
 * the shared data field. Each step returns at once when weather is null, so that case yields all
 * defaults.
 */
package app.notification3

import android.graphics.Color
import app.common.DebugFlags
import app.locale.Localizer
import app.sound.TimeFormat
import time.TimeFormatSettings
import yo.app.R
import temperature.TemperatureLeap
import yo.lib.mp.model.weather.WeatherUtil

class NotificationBuilder {

    var weather: TemperatureLeap? = null

    var referenceValue: Float = 0f

    var unit: String = "?"

    private var data = NotificationText()


    /**
     * A new object per call keeps a result already handed out from being changed by a later build.
     */
    fun build(): NotificationText {
        data = NotificationText()
        updateTopText()
        updateIcons()
        updateBottomText()
        updateTimeText()
        return data
    }

    private fun updateTopText() {
        val forecast = weather ?: return
        var iconId: Int
        var text = Localizer.translate("Warming expected tomorrow")
        // Only a strict drop counts as cooling; equal temperatures fall to the warming text and
        // icon.
        if (forecast.tomorrowTemperature() < forecast.todayTemperature()) {
            text = Localizer.translate("Cooling expected tomorrow")
            iconId = R.drawable.ic_tem_fall
        } else {
            iconId = R.drawable.ic_tem_rise
        }
        data.topText = text
        data.iconId = iconId
    }

    private fun updateIcons() {
        val forecast = weather ?: return
        var iconId = if (forecast.tomorrowTemperature() < forecast.todayTemperature()) R.drawable.ic_tem_fall_notification else R.drawable.ic_tem_rise_notification
        val isCold = forecast.tomorrowTemperature() < forecast.todayTemperature() && forecast.tomorrowTemperature() < 0
        // For example, today 3 and tomorrow -2 is cold, while today 20 and tomorrow 25 is hot;
        // neither case keeps the grey default.
        val isHot = forecast.tomorrowTemperature() > forecast.todayTemperature() && forecast.tomorrowTemperature() >= 25
        var color = Color.parseColor("#8b9faf")
        if (isCold) {
            color = Color.parseColor("#54a0c7")
        } else if (isHot || (DebugFlags.assertsEnabled && forecast.tomorrowTemperature() > forecast.todayTemperature() && forecast.tomorrowTemperature() > 0)) {
            color = Color.parseColor("#e88f5f")
        }
        data.notificationIconId = iconId
        data.color = color
    }

    private fun updateBottomText() {
        val forecast = weather ?: return
        val forecastText = WeatherUtil.formatTemperature(forecast.tomorrowTemperature(), true, true)
        val text = Localizer.formatString("About {0}", forecastText) + " " + unit
        data.bottomText = text
    }

    private fun updateTimeText() {
        val forecast = weather ?: return
        // A null result from formatTime leaves timeText as the empty default.
        val timeText = TimeFormatSettings.getDefault().formatTime(TimeFormat.toLocalTime(forecast.time(), referenceValue)) ?: return
        data.timeText = timeText
    }

    companion object {
    }
}
