/*
 * Turns a moment's weather into a weather id string, then into a WeatherIcon index for day or
 * night. pickWeatherId ranks sky conditions and returns the first match, convertForDayTime maps
 * that id to an icon, and pickForDayTime chains the two. pickNativeIconOffset further shifts the
 * upper part of the index range, and the class holds no state.
 */
package yo.lib.mp.model.ui

import app.common.Log2
import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconPicker {

	/*
	 * Convert weather id to the icon index for day or night.
	 * @param {String} weatherId
	 * @param {boolean} isNight
	 * @return {number} -1 when weatherId is null
	 */
	fun convertForDayTime(weatherId: String?, isNight: Boolean): Int {
		if (weatherId == null) return -1
		// Only the four lighter cloud levels have separate night icons; every other id maps to one
		// icon regardless of isNight.
		if (Cwf.CLOUDS_CLEAR == weatherId) return if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
		if (Cwf.CLOUDS_FAIR == weatherId) return if (isNight) WeatherIcon.FAIR_NIGHT else WeatherIcon.FAIR
		if (Cwf.CLOUDS_PARTLY_CLOUDY == weatherId) return if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
		if (Cwf.CLOUDS_MOSTLY_CLOUDY == weatherId) return if (isNight) WeatherIcon.MOSTLY_CLOUDY_NIGHT else WeatherIcon.MOSTLY_CLOUDY
		// "cloudy" is the id pickWeatherId gives for overcast clouds.
		if ("cloudy" == weatherId) return WeatherIcon.OVERCAST
		if ("mist" == weatherId) return WeatherIcon.FOG
		if ("thickMist" == weatherId) return WeatherIcon.THICK_MIST
		if ("thunderstorm" == weatherId) return WeatherIcon.THUNDERSTORM
		if ("lightRain" == weatherId) return WeatherIcon.LIGHT_RAIN
		if ("rain" == weatherId) return WeatherIcon.RAIN
		if ("heavyRain" == weatherId) return WeatherIcon.HEAVY_RAIN
		if ("lightSnow" == weatherId) return WeatherIcon.LIGHT_SNOW
		if ("snow" == weatherId) return WeatherIcon.SNOW
		if ("heavySnow" == weatherId) return WeatherIcon.HEAVY_SNOW
		if ("snowAndRain" == weatherId) return WeatherIcon.SNOW_AND_RAIN
		if ("unsupported" == weatherId) return WeatherIcon.UNSUPPORTED
		// Any id not listed falls back to UNSUPPORTED, the same as "unsupported" itself.
		return WeatherIcon.UNSUPPORTED
	}

	/*
	 * Pick weather id and convert it immediately for day or night.
	 * @param MomentWeather weather
	 * @param {boolean} isNight
	 * @return {number}
	 */
	fun pickForDayTime(weather: MomentWeather?, isNight: Boolean): Int {
		val id: String? = pickWeatherId(weather)
		return convertForDayTime(id, isNight)
	}

	fun pickNativeIconOffset(weather: MomentWeather?, isNight: Boolean): Int {
		var index: Int = pickForDayTime(weather, isNight)
		// Indexes at or above SNOW_AND_RAIN drop by two; lower indexes pass through unchanged.
		if (index >= WeatherIcon.SNOW_AND_RAIN) {
			index -= 2
		}
		return index
	}

	/*
	 * Returns weather id derived from sky properties (thunderstorm, precipitation, mist, visibility, clouds).
	 * @param MomentWeather weather
	 * @return {String} null when weather is missing
	 */
	fun pickWeatherId(weather: MomentWeather?): String? {
		// Returned whenever no rule below matches, such as an unrecognised intensity or cloud
		// value.
		var code: String? = "unsupported"

		if (weather == null || !weather.have) {
			return null
		}
		var sky = weather.sky
		val cloudsType = sky.clouds.value
		val precipType = sky.precipitation.mode
		val mistType = sky.mist.type
		// Checks run in a fixed priority: thunderstorm, then snow-and-rain, then rain, hail or
		// snow by intensity, then mist, then low visibility, and finally clouds.
		if (sky.thunderstorm.have()) {
			return "thunderstorm"
		}
		var precipIntensity = sky.precipitation.intensity
		if (precipType == "snowAndRain") {
			return "snowAndRain"
		}

		if (precipType != null) {
			// Hail is treated as rain. A missing intensity is only logged, and it, like any
			// unrecognised intensity, ends in "unsupported" without checking mist or clouds.
			when (precipType) {
				"rain",
				"hail",
					-> {
					when {
						"light" == precipIntensity -> {
							return "lightRain"
						}
						"regular" == precipIntensity || "unknown" == precipIntensity -> {
							return "rain"
						}
						"heavy" == precipIntensity -> {
							return "heavyRain"
						}
						precipIntensity == null -> Log2.warn("SkyBitmapPicker, rain intensity missing")
					}
					return code
				}
				"snow" -> {
					when {
						"light" == precipIntensity -> {
							return "lightSnow"
						}
						"regular" == precipIntensity || "unknown" == precipIntensity -> {
							return "snow"
						}
						"heavy" == precipIntensity -> {
							return "heavySnow"
						}
						precipIntensity == null -> {
							Log2.warn("SkyBitmapPicker, rain intensity missing")
						}
					}
					return code
				}
			}
		}
		// Any non-null mist type gives "mist", whatever its value.
		if (mistType != null) {
			return "mist"
		}

		val visibility = weather.visibility.raw
		// A NaN distance means unknown and is skipped; e.g. 800 m gives "thickMist", while 1000 m
		// does not.
		if (!visibility.distance.isNaN() && visibility.distance < 1000) { // 1km
			return "thickMist"
		}

		// Reached only by modes other than no, rain, hail, snow and snowAndRain, which end in
		// "unsupported"; a null mode passes on to the cloud checks.
		if (precipType != null && "no" != precipType) {
			Log2.error("WeatherIconPicker, precipMode missing")
			return code
		}

		if (Cwf.CLOUDS_CLEAR == cloudsType) {
			return Cwf.CLOUDS_CLEAR
		}
		if (Cwf.CLOUDS_FAIR == cloudsType) {
			return Cwf.CLOUDS_FAIR
		}

		// Overcast becomes "cloudy", which convertForDayTime maps to OVERCAST; a null or other
		// cloud value leaves "unsupported".
		if (cloudsType != null) when (cloudsType) {
			Cwf.CLOUDS_PARTLY_CLOUDY -> {
				code = "partlyCloudy"
			}
			Cwf.CLOUDS_MOSTLY_CLOUDY -> {
				code = "mostlyCloudy"
			}
			Cwf.CLOUDS_OVERCAST -> {
				code = "cloudy"
			}
		}
		return code
	}

	fun dispose() {
	}

	companion object {
		const val INDEX_LOCK = 22
	}

}
