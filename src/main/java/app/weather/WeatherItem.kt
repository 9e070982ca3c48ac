package app.weather

import android.content.Context
import app.locale.Localizer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.icon.WeatherIcon
import java.util.Locale

/**
 * One weather the user may report (UserWeather ids: "rain", "clear", ...), with its icon, which
 * turns to the night one while the sun is down at home ([setInRange]), and its selection.
 */
class WeatherItem(val id: String) {
    /**
     * An icon that stands for this weather whatever the time of day; 0 takes it from the id.
     */
    var bitmapId = 0
    private var selected = false
    private var night = false

    val description: String
        get() = Localizer.get(UserWeather.getDescriptionForId(id) ?: id)

    fun setSelected(value: Boolean) {
        selected = value
    }

    fun isSelected(): Boolean = selected

    /**
     * True while the sun is below the horizon at the home location.
     */
    fun setInRange(value: Boolean) {
        night = value
    }

    /**
     * The drawable weather_icons_large_NN of this weather, by the same offsets as the widgets'
     * icons.
     */
    fun resolveBitmapId(context: Context): Int {
        if (bitmapId != 0) return bitmapId
        var index = iconPicker.convertForDayTime(id, night)
        if (index >= WeatherIcon.SNOW_AND_RAIN) index -= 2
        if (index < 0) return 0
        return context.resources.getIdentifier("weather_icons_large_" + String.format(Locale.US, "%02d", index), "drawable", context.packageName)
    }

    private companion object {
        val iconPicker = WeatherIconPicker()
    }
}
