package app.weather.icon

import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.MomentWeatherOriginal

// The model's members under the names the weather state panel calls them by.

internal fun StationInfo.getSimpleId(): String? = simpleId

/**
 * What the substituted weather stands for: the location's own weather's source, error and time.
 */
internal val MomentWeather.originalWeather: MomentWeatherOriginal
    get() = original
