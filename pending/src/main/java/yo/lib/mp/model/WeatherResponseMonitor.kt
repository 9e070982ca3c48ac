package yo.lib.mp.model

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import kotlinx.serialization.json.jsonObject
import kotlin.math.floor
import util.NumberUtils
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.FirstHomeWeatherProviders
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

/**
 * Listens to finished weather loads and reacts to server time, location digests and home provider
 * choices.
 */
class WeatherResponseMonitor() {
    private val onWeatherTaskFinish = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val task = (event as TaskEvent).task as WeatherLoadTask
            val request = task.request
            val error = task.error
            // Failed or cancelled loads carry no usable response and are ignored.
            if (error != null || task.isCancelled) {
                return
            }
            val downloadTask = task.downloadTask ?: return
            if ("current" == request.requestId) {
                handleCurrentWeatherLoaded(downloadTask)
            }
            if ("forecast" == request.requestId) {
                handleForecastLoaded(downloadTask)
            }
        }
    }

    /**
     * Both this overload's error branches also queue a re-download of the city info so the digest
     * can be checked later.
     */
    private fun checkDigestChange(task: WeatherDownloadTask) {
        val json = checkNotNull(task.json?.jsonObject)
        val request = task.request
        val resolvedId: String = request.locationId
        val requestedInfo = LocationInfoCollection.getOrNull(resolvedId)
        if (requestedInfo == null) {
            CrashReporter.setStringKey("id", request.locationId)
            CrashReporter.setStringKey("resolvedId", resolvedId)
            CrashReporter.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            YoModel.locationManager.infoDownloader.download(resolvedId, "checkDigestChange")
            return
        }
        val info = requestedInfo.serverInfo
        val digest: String? = JsonUtil.getValue(JsonUtil.getObjectByPath(json, "location/digest"), "value")
        checkDigestChange(resolvedId, digest)
        // A district also carries its parent city's digest, which is checked separately under the
        // city id.
        if (info.isDistrict) {
            val cityId = info.cityId ?: error("cityId missing")

            val cityDigest = JsonUtil.getValue(JsonUtil.getObjectByPath(json, "location/cityDigest"), "value")
            if (cityDigest != null) {
                checkDigestChange(cityId, cityDigest)
            } else {
                CrashReporter.setStringKey("cityId", cityId)
                CrashReporter.setStringKey("resolvedId", resolvedId)
                CrashReporter.setStringKey("version", Devices.getVersionName())
                CrashReporter.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                YoModel.locationManager.infoDownloader.download(cityId, "checkDigestChange")
            }
        }
    }

    /**
     * GMT correction is updated before the digest check and provider selection.
     */
    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        updateLocalGmtCorrection(task)
        checkDigestChange(task)
        selectGlobalProviderFromFirstHomeLocation("current", task)
    }

    private fun handleForecastLoaded(task: WeatherDownloadTask) {
        selectGlobalProviderFromFirstHomeLocation("forecast", task)
    }

    private fun selectGlobalProviderFromFirstHomeLocation(requestType: String, task: WeatherDownloadTask) {
        val locationManager = YoModel.locationManager
        // Only a fixed home location records first-home providers.
        if (locationManager.fixedHomeId == null) return
        val homeId = locationManager.resolveHomeId()
        // 2640729 is the location id of Oxford
        if ("2640729" == homeId) {
            CrashReporter.recordException(IllegalStateException("Oxford unexpected"))
            return
        }
        if (task.request.locationId != homeId) return
        val weatherManager = WeatherManager
        // Stops when providers cannot be created for this home.
        val firstHome: FirstHomeWeatherProviders = weatherManager.firstHomeWeatherProviders ?: weatherManager.createFirstHomeWeatherProviders(homeId) ?: return
        // Providers are recorded only for the first home they were created for; later homes are
        // skipped.
        if (homeId != firstHome.firstHomeId) {
            Log2.warning("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=${firstHome.firstHomeId}")
            return
        }
        val serverProviderId = LocationInfoCollection[homeId].serverInfo.getProviderId(requestType)
        var providerId: String? = serverProviderId
        // Storing null instead of the default id keeps the choice tied to the default rather than
        // a fixed provider.
        if (weatherManager.getDefaultProviderId(requestType) == serverProviderId) {
            Log2.warning("serverProviderId is the default one, serverProviderId reset to null")
            providerId = null
        }
        firstHome.setProvider(requestType, providerId)
        weatherManager.apply()
    }

    /**
     * Handles current weather data. Updates local GMT correction info if needed.
     */
    private fun updateLocalGmtCorrection(task: WeatherDownloadTask) {
        App.instance.checkThread()
        if (!task.isSuccess) return
        val json = checkNotNull(task.json?.jsonObject)
        App.instance.checkThread()

        val localTime = App.getTimeMillis()
        val serverTime = TimeFormat.parse(JsonUtil.getValue(json, "serverTime"))
        if (TimeFormat.isUndefined(serverTime)) {
            CrashReporter.setStringKey("json", JsonUtil.toJsonString(json))
            CrashReporter.recordException(IllegalStateException("serverTime is NaN"))
            return
        }
        // Both times are floored to whole minutes before the difference is taken.
        val serverRounded = floor(serverTime.toDouble() / 60000).toLong()
        val localRounded = floor(localTime.toDouble() / 60000).toLong()
        // Correction is rounded to whole half hours
        val gmtCorrectionTmp = NumberUtils.roundToInt((serverRounded - localRounded).toInt() / 30.0f) * 30
        // Nothing is stored or applied when the correction is unchanged.
        if (TimeFormat.getGmtCorrectionMinutes() == gmtCorrectionTmp) {
            return
        }
        Log2.info("Significant GMT difference between this computer and Skyview server.\ndelta: $gmtCorrectionTmp min, gmt correction: $gmtCorrectionTmp min\nserverGmt=$serverTime\nlocalGmt=$localTime")
        TimeFormat.setGmtCorrectionMinutes(gmtCorrectionTmp)
        GeneralOptions.gmtCorrectionMinutes = gmtCorrectionTmp
        YoModel.options.apply()
    }

    private fun checkDigestChange(locationId: String, digest: String?) {
        // An empty or absent digest cannot be compared and is ignored.
        if (digest == null || "" == digest) return

        val info = LocationInfoCollection[locationId].serverInfo
        // The stored info is current, so no download is needed.
        if (info.digest == digest) return

        Log2.warning("Location digest mismatch digest=$digest, serverInfo.digest=${info.digest}")
        YoModel.locationManager.infoDownloader.download(locationId, "newDigestReceivedWithWeather")
    }
    fun start() {
        WeatherManager.onWeatherTaskFinish.addListener(this.onWeatherTaskFinish)
    }

}
