/*
 * Holds a weather payload with its observation time and position, and converts it to and from
 * WorkManager Data under fixed keys.
 */
package yo.host.worker

import androidx.work.Data

class WeatherWorkData {
    var weather = ""
    var keepWeatherMs: Long = 0
    var utcObserved: Long = 0
    var lat = 0.0
    var lon = 0.0
    var altitude = 0.0
    var accuracy = Float.NaN
    var locationId: String? = null

    fun toWorkData(): Data {
        val b = Data.Builder()
        b.putString("weather", weather)
        b.putLong("utc_observed", utcObserved)
        b.putDouble("lat", lat)
        b.putDouble("lon", lon)
        b.putDouble("altitude", altitude)
        b.putFloat("accuracy", accuracy)
        // keepWeatherMs is stored under the key "holdFor", so both methods must use that name.
        b.putLong("holdFor", keepWeatherMs)
        // A null locationId is left out, and getString then returns null, so null survives the
        // round trip.
        if (locationId != null) {
            b.putString("locationId", locationId)
        }
        return b.build()
    }

    companion object {
        fun fromWorkData(data: Data): WeatherWorkData {
            val result = WeatherWorkData()
            result.run {
                weather = data.getString("weather") ?: ""
                keepWeatherMs = data.getLong("holdFor", 0)
                utcObserved = data.getLong("utc_observed", 0)
                lat = data.getDouble("lat", 0.0)
                lon = data.getDouble("lon", 0.0)
                altitude = data.getDouble("altitude", 0.0)
                // A missing accuracy reads back as 0, not the NaN that a new instance starts with.
                accuracy = data.getFloat("accuracy", 0f)
                locationId = data.getString("locationId")
            }
            return result
        }
    }
}
