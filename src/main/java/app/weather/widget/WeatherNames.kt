package app.weather.widget

import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.part.WindSpeed

// The model's members under the names the inspector's items call them by.

internal val WindSpeed.calm: Boolean
    get() = isCalm

internal fun LocationInfo.getStationInfo(): StationInfo? = stationInfo

internal val MomentWeather.providerId: String?
    get() = provider.id

internal fun MomentWeather.isSubstituted(): Boolean = isSubstituted

internal fun StationInfo.getName(): String? = name
