/*
 * Turns parts of a MomentWeather into display text, with values going through UnitSettings for the
 * chosen units and words through Localizer for the language. A formatter returns "?" when its
 * value is missing, such as NaN, a 0 time or an unknown cloud state. Wind direction, description
 * and update time build their text from several fields, following the rules noted at each method.
 */
package yo.lib.mp.model.weather

import app.locale.Localizer
import units.UnitSettings
import yo.lib.mp.model.weather.part.Temperature
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

/** Weather values as text, in the selected unit system and the current language. */
object WeatherUtil {
    private const val UNKNOWN = "?"

    /**
     * Sixteen and eight compass points in clockwise order from north; the index math in
     * formatWindDirection relies on this order.
     */
    private val DIRECTIONS = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    private val SHORT_DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    /** E.g. "+5°C" with the unit, "5" without; a plus sign is added to positive values when asked. */
    @JvmStatic
    fun formatTemperature(value: Float, withUnit: Boolean, forceSign: Boolean): String {
        if (value.isNaN()) return UNKNOWN
        var text = UnitSettings.formatValue(UnitSettings.TEMPERATURE, value, withUnit)
        // Drops the minus on a value that rounds to zero: "-0°C" becomes "0°C", while "-0.5" keeps
        // its sign because a non-zero digit follows.
        if (text.startsWith("-0") && text.substring(1).all { it == '0' || !it.isDigit() }) text = text.substring(1)
        // The plus is added only when the leading integer digits hold a non-zero digit: "5°C"
        // becomes "+5°C", while "0°C" and "0.5°C" stay as they are.
        if (forceSign && !text.startsWith("-") && text.takeWhile { it.isDigit() }.any { it != '0' }) text = "+$text"
        return text
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, withUnit: Boolean, forceSign: Boolean): String =
        formatTemperature(weather, weather.temperature, withUnit, forceSign)

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: Temperature, withUnit: Boolean, forceSign: Boolean): String {
        // A missing moment yields "?" only when the temperature was not provided either.
        if (!weather.have && !temperature.isProvided) return UNKNOWN
        return formatTemperature(temperature.value, withUnit, forceSign)
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String = formatTemperature(weather.feelsLikeTemperature.safeValue, true, false)

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String = formatTemperature(weather.dewPoint.value, true, false)

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val v = weather.humidity.value
        return if (v.isNaN()) UNKNOWN else "${v.roundToInt()}%"
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val v = weather.pressure.value
        return if (v.isNaN()) UNKNOWN else UnitSettings.formatValue(UnitSettings.PRESSURE, v, true)
    }

    /** The pressure trend in mbar per hour, NaN when unknown or too small to tell. */
    @JvmStatic
    fun selectTrend(weather: MomentWeather): Float {
        val trend = weather.pressure.trend
        // Example: a trend of 0.05 returns NaN, while one of -0.3 comes back unchanged.
        if (trend.isNaN() || abs(trend) < 0.1f) return Float.NaN
        return trend
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val v = weather.wind.speed.value
        if (v.isNaN()) return UNKNOWN
        // A calm wind reads "Calm" instead of a speed; otherwise the speed is shown without a
        // sign.
        if (weather.wind.speed.isCalm) return Localizer.translate("Calm")
        return UnitSettings.formatValue(UnitSettings.WIND_SPEED, abs(v), true)
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val direction = weather.wind.direction
        if (direction.variable) return Localizer.translate("Variable")
        return formatWindDirection(direction.value, true, false)
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val direction = weather.wind.direction
        if (direction.variable) return Localizer.translate("Variable")
        return formatWindDirection(direction.value, false, true)
    }

    /**
     * The compass point the wind comes from, e.g. 230 degrees gives "SW" in 8 points or "SW" in
     * 16; localized when asked.
     */
    @JvmStatic
    fun formatWindDirection(degrees: Float, localize: Boolean, short: Boolean): String {
        if (degrees.isNaN()) return UNKNOWN
        val points = if (short) SHORT_DIRECTIONS else DIRECTIONS
        val sector = 360f / points.size
        // Shifts by half a sector so each point covers the angles around it, and wraps negatives
        // into 0–360: with 16 points, -10 becomes 350, (350 + 11.25) / 22.5 = 16.05, and index 16
        // % 16 = 0 gives "N".
        val index = (((degrees % 360f + 360f) % 360f + sector / 2) / sector).toInt() % points.size
        val name = points[index]
        return if (localize) Localizer.translate(name) else name
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val v = weather.visibility.distance
        return if (v.isNaN()) UNKNOWN else UnitSettings.formatValue(UnitSettings.DISTANCE, v, true)
    }

    /** E.g. "Rain, heavy" or "Partly cloudy", from the provider's words when it gave some. */
    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val sky = weather.sky
        // A description from the provider wins over anything built here.
        sky.description.value?.let { return it }
        val precipitation = sky.precipitation
        if (precipitation.isPrecipitation()) {
            // Snow is tested before sleet and hail; any other precipitation reads as rain.
            val mode = when {
                precipitation.isSnow -> "Snow"
                precipitation.isSnowAndRain -> "Sleet"
                precipitation.isHail -> "Hail"
                else -> "Rain"
            }
            var text = Localizer.translate(mode)
            val intensity = precipitation.intensity
            // Only light and heavy add a word, e.g. "Light rain"; a thunderstorm then appends ",
            // thunderstorm", giving "Light rain, thunderstorm" in the current language.
            if (intensity == "light" || intensity == "heavy") text = Localizer.translate(intensity.replaceFirstChar { it.uppercase() }) + " " + text.lowercase()
            if (sky.thunderstorm.have()) text += ", " + Localizer.translate("Thunderstorm").lowercase()
            return text
        }
        if (sky.thunderstorm.have()) return Localizer.translate("Thunderstorm")
        // Any cloud value outside these five returns "?".
        val clouds = when (sky.clouds.value) {
            "clear" -> "Clear"
            "fair" -> "Fair"
            "partlyCloudy" -> "Partly cloudy"
            "mostlyCloudy" -> "Mostly cloudy"
            "overcast" -> "Overcast"
            else -> return UNKNOWN
        }
        return Localizer.translate(clouds)
    }

    /** "Updated 09:30" in the location's time zone (hours from GMT). */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, timeZone: Float): String {
        val time = weather.updateTime.value
        if (time == 0L) return UNKNOWN
        return Localizer.translate("Updated") + " " + formatClock(time, timeZone)
    }

    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, isUpdateTimeKnown: Boolean): String {
        if (!isUpdateTimeKnown) return Localizer.translate("Updating...")
        return formatUpdateTimeWhen(weather.updateTime.value)
    }

    /** How long ago: "just now", "5 min ago", "2 h ago". */
    @JvmStatic
    fun formatUpdateTimeWhen(time: Long): String {
        if (time == 0L) return UNKNOWN
        // Counts whole minutes by integer division: 59 seconds gives "just now" and 90 minutes
        // gives "1 h ago"; a time in the future also counts as just now.
        val minutes = (System.currentTimeMillis() - time) / 60000
        return when {
            minutes < 1 -> Localizer.translate("just now")
            minutes < 60 -> Localizer.format("{0} min ago", minutes.toString())
            else -> Localizer.format("{0} h ago", (minutes / 60).toString())
        }
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        // The provider id is shown as given, not through getProviderName.
        if (providerId == "default") return Localizer.translate("Weather forecast")
        return Localizer.translate("Weather forecast") + ": " + providerId
    }

    /**
     * Null intensities compare as Cwf.INTENSITY_UNKNOWN.
     */
    @JvmStatic
    fun compareIntensity(a: String?, b: String?): Int = Cwf.compareIntensity(a ?: Cwf.INTENSITY_UNKNOWN, b ?: Cwf.INTENSITY_UNKNOWN)

    private fun formatClock(gmt: Long, timeZone: Float): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        // The offset is in hours and may be fractional: 5.5 adds 19,800,000 ms before the GMT
        // calendar reads the hour and minute.
        calendar.timeInMillis = gmt + (timeZone * 3600000).toLong()
        return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
    }
}
