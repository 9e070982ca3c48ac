/*
 * Loads the current weather at one location's station and publishes it through a value signal as a
 * Resource: empty, then loading, then success with the temperature text and icon, or an error.
 * start() builds the request from the saved "extra_location_id", while stop() and onCleared()
 * cancel the running task. StationLoader builds the stations query URL and turns each returned
 * JSON entry into a StationItem.
 */
package weather.settings

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.data.result.Resource
import app.sound.TimeFormat
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * The current weather at the station of the location that the screen was opened for (its
 * "extra_location_id"): loading while start() fetches it, then its temperature and icon, or an
 * error. The companion reads the server's station list.
 */
class WeatherViewModel(private val handle: SavedStateHandle) : ViewModel() {
    private val stationState = ValueSignal<Resource<WeatherInfo>>(Resource.empty())
    private var task: WeatherLoadTask? = null

    fun getStationState(): ValueSignal<Resource<WeatherInfo>> = stationState

    fun start() {
        // A second start() while a load is still running does nothing.
        if (task != null) return
        // Without the saved id nothing loads, and the state stays empty.
        val id = handle.get<String>("extra_location_id") ?: return
        // When resolveId returns null, the given id is used as it stands.
        val locationId = YoModel.locationManager.resolveId(id) ?: id
        val info = LocationInfoCollection[locationId]
        val request = WeatherRequest(locationId, "current", info.getProviderId("current"))
        request.stationId = info.stationInfo?.id
        val task = WeatherLoadTask(request)
        this.task = task
        stationState.value = Resource.loading()
        task.onFinishSignal.once {
            // A task that stop() has cancelled, or that a newer start() has replaced, no longer
            // owns the state, so its result is dropped.
            if (this.task !== task) return@once
            this.task = null
            val record = task.record as? CurrentWeatherRecord
            // A missing record, or one whose weather has not loaded, counts as an error; the
            // message is null when the task reported no error.
            stationState.value = if (record == null || !record.isWeatherLoaded) {
                Resource.error(task.error?.errorMessage)
            } else {
                val weather = record.weather
                Resource.success(WeatherInfo().apply {
                    text = WeatherUtil.formatTemperature(weather, true, false)
                    // The icon offset depends on whether it is night now at the location.
                    iconId = WeatherIconPicker().pickNativeIconOffset(weather, LocationSettings().isNight(TimeFormat.now(), info))
                })
            }
        }
        task.start()
    }

    fun stop() {
        val task = task ?: return
        this.task = null
        task.cancel()
    }

    override fun onCleared() {
        stop()
    }

    companion object {
        val stationLoader = StationLoader
    }

    object StationLoader {
        /** The stations near the point, nearest first, as JSON ("station": one object or an array). */
        fun buildStationsUrl(latitude: Double, longitude: Double): String {
            // The coordinates are added as Kotlin's default Double text, so 51.5 and -0.12 give
            // "&lat=51.5&lon=-0.12".
            return YoServer.serverScriptUrl + "?request=stations&lat=" + latitude + "&lon=" + longitude +
                "&output=json" + YoServer.formatClientIdPostfix()
        }

        /** One entry: id, name, provider (METAR when absent) and distance in km. */
        fun parseStation(json: JsonObject): StationItem {
            // A missing id becomes empty text, and a missing name falls back to the id.
            val id = JsonUtil.findString(json, "id") ?: ""
            val name = JsonUtil.findString(json, "name") ?: id
            val providerId = JsonUtil.findString(json, "provider") ?: "metar"
            val item = StationItem(id, name, providerId, null)
            item.distance = JsonUtil.getFloat(json, "distance")
            item.latitude = JsonUtil.getFloat(json, "latitude").toDouble()
            item.longitude = JsonUtil.getFloat(json, "longitude").toDouble()
            // Any type other than "pws", including a missing one, counts as official.
            item.official = JsonUtil.findString(json, "type") != "pws"
            return item
        }
    }
}
