package app.weather.ui

import android.text.SpannableStringBuilder
import app.locale.Localizer
import station.StationFormatter
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class ProviderLabel(private val cityInfo: LocationInfo) {

    private fun providerName(id: String?): String {
        // A null id means the default provider; an unknown id gives an empty string.
        return if (id == null) Localizer.translate("Default") else WeatherManager.getProviderName(id) ?: ""
    }

    fun describeStation(): CharSequence {
        val result = SpannableStringBuilder()
        val id = cityInfo.getProviderId("current")
        val stationInfo = cityInfo.stationInfo
        // Station details win over the provider name for the current-weather part.
        if (stationInfo != null) {
            result.append(StationFormatter.format(stationInfo))
        } else {
            val provider = providerName(id)
            result.append(provider)
        }
        return result
    }

    fun describeFull(): CharSequence {
        val result = SpannableStringBuilder()
        val currentProviderId = cityInfo.getProviderId("current")
        val forecastProviderId = cityInfo.getProviderId("forecast")
        // Only when neither provider nor a station is set does the label shrink to a single
        // "Default"; otherwise it reads "current / forecast", e.g. "Station X / Default".
        if (currentProviderId == null && forecastProviderId == null && cityInfo.stationInfo == null) {
            val provider = Localizer.translate("Default")
            result.append(provider)
        } else {
            result.append(describeStation())
            result.append(" / ")
            val forecastProvider = providerName(forecastProviderId)
            result.append(forecastProvider)
        }
        return result
    }
}
