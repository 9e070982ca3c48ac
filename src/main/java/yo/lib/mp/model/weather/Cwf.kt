/*
 * Defines shared weather string and visibility constants and picks the most significant of several
 * weather intervals. Interval choice ranks each interval by thunderstorm or precipitation mode,
 * then breaks ties by precipitation intensity.
 */
package yo.lib.mp.model.weather

import util.CollectionUtils

object Cwf {
	const val PRECIP_NO: String = "no"
	const val PRECIP_RAIN: String = "rain"
	const val PRECIP_SNOW: String = "snow"
	const val PRECIP_HAIL: String = "hail"
	const val PRECIP_SNOW_AND_RAIN: String = "snowAndRain"
	const val CLOUDS_CLEAR: String = "clear"
	const val CLOUDS_FAIR: String = "fair"
	const val CLOUDS_PARTLY_CLOUDY: String = "partlyCloudy"
	const val CLOUDS_MOSTLY_CLOUDY: String = "mostlyCloudy"
	const val CLOUDS_OVERCAST: String = "overcast"
	const val THUNDERSTORM: String = "thunderstorm"
	const val INTENSITY_UNKNOWN: String = "unknown"
	const val INTENSITY_HEAVY: String = "heavy"
	const val INTENSITY_REGULAR: String = "regular"
	const val INTENSITY_LIGHT: String = "light"
	const val SOURCE_PWS: String = "pws"
	const val SOURCE_USER: String = "user"
	const val MIST_FOG: String = "fog"
	const val MIST_HAZE: String = "haze"
	const val DEFAULT_OVERCAST_VISIBILITY_M: Int = 8000
	const val DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M: Int = 4500
	const val VISIBILITY_UNLIMITED_DISTANCE: Int = 50000

	/**
	 * Thunderstorm ranks 3, above any precipitation rank from getPrecipPriority.
	 */
	private fun getPriority(weather: MomentWeather): Int {
		if (weather.sky.thunderstorm.have()) {
			return 3
		}
		return getPrecipPriority(weather.sky.precipitation.mode)
	}

	@JvmStatic
	fun pickWeatherIntervalByPriorityAndIntensity(intervals: List<WeatherInterval>): WeatherInterval {
		// An empty list throws IllegalStateException; a single interval is returned as is.
		check(intervals.isNotEmpty()) { "List empty" }
		if (intervals.size == 1) return intervals[0]
		var result = CollectionUtils.first(intervals)
		for (inv in intervals) {
			if (result === inv) continue
			val priority = getPriority(result.weather)
			val newPriority = getPriority(inv.weather)
			val precipitation = result.weather.sky.precipitation
			val newPrecipitation = inv.weather.sky.precipitation
			// A candidate replaces the current pick when it ranks higher, or when it ranks equal
			// while the current pick has precipitation and WeatherUtil.compareIntensity rates the
			// current intensity lower. E.g. light rain, thunderstorm, heavy rain yields the
			// thunderstorm, since heavy rain's rank of 2 is below 3.
			if (newPriority == priority
					&& precipitation.isPrecipitation()
					&& WeatherUtil.compareIntensity(precipitation.intensity, newPrecipitation.intensity) < 0) {
				result = inv
			}
			if (newPriority > priority) {
				result = inv
			}
		}
		return result
	}

	/**
	 * If a < b, negative result
	 */
	fun compareIntensity(a: String, b: String): Int {
		// Only light<regular, light<heavy and regular<heavy give -1; every other unequal pair,
		// including unknown values, gives 1.
		if (a == b) return 0
		if (a == INTENSITY_LIGHT) {
			if (b == INTENSITY_REGULAR || b == INTENSITY_HEAVY) return -1
			return 1
		}
		if (a == INTENSITY_REGULAR && b == INTENSITY_HEAVY) return -1
		return 1
	}

	@JvmStatic
	fun getPrecipPriority(precipType: String?): Int {
		if (precipType != null) {
			// Rain, hail and snowAndRain rank 2; snow, no, null and anything else rank 1.
			when (precipType) {
				PRECIP_RAIN, PRECIP_HAIL, PRECIP_SNOW_AND_RAIN -> {
					return 2
				}
			}

		}
		return 1
	}
}
