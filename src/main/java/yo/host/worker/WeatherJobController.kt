/*
 * Keeps the scheduled background weather downloads in line with what the app currently shows.
 * refreshWeatherWork collects the wanted location/request pairs from the ongoing notification, the
 * installed wallpaper and the configured widgets. It then cancels unfinished tagged work that
 * matches none of them and enqueues the rest through WeatherDownloadWorker. registerListeners runs
 * one refresh and then repeats it on notification, wallpaper, widget, remote config and option
 * changes. The enabled flag, which only remote config changes, stops all scheduling, and each
 * refresh also records whether the home location needs current and forecast weather.
 */
package yo.host.worker

import android.annotation.TargetApi
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.host.YoHost
import app.common.Log2
import app.diagnostics.CrashReporter
import app.display.DisplayUtils2
import app.state.Devices
import yo.wallpaper2.FeatureFlags
import java.util.UUID
import app.log.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class WeatherJobController {

    /**
     * Both flags describe the last refresh only, because it resets them to false before
     * recomputing them.
     */
    val isCurrentNeeded
        get() = currentNeeded

    val isForecastNeeded
        get() = forecastNeeded

    private var currentNeeded = false
    private var forecastNeeded = false

    /**
     * Starts as true; only RemoteConfigListener changes it.
     */
    private var enabled = true

    private val ongoingNotificationListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val ongoingNotificationController = YoHost.getInstance().notificationService
            Logger.debug("onOngoingNotificationSwitch(), b=" + ongoingNotificationController?.running)
            refreshWeatherWork()
        }
    }

    private val wallpaperListener: EventListener<Any> = WallpaperListener()

    private val widgetListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            Logger.debug("onWidgetInfosChange()")

            refreshWeatherWork()
        }
    }

    private val remoteConfigListener: EventListener<Event> = RemoteConfigListener()

    private val optionsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            refreshWeatherWork()
        }
    }

    /**
     * Calls get() on WorkManager futures, which blocks the calling thread until WorkManager
     * returns the work infos.
     */
    private fun refreshWeatherWork() {
        val workManager = WorkManager.getInstance(YoHost.getInstance().context)
        val locationManager= YoHost.getInstance().model.locationManager
        val workInfosFuture = workManager.getWorkInfosByTag("weather_download")

        // When disabled, only RUNNING tagged work is cancelled and nothing new is enqueued, so
        // periodic jobs that are only enqueued keep their schedule.
        if (!enabled) {
            for (info in workInfosFuture.get()) {
                if (info.state == WorkInfo.State.RUNNING) {
                    workManager.cancelWorkById(info.id)
                }
            }
            return
        }

        val model = YoHost.getInstance().model
        // key is "locationId/requestId" and matches the tail of the unique work name, e.g.
        // "abc/current" for "weather_download:abc/current".
        class DownloadRequest(val locationId: String, val requestId: String, val clientItem: String) {
            val key: String get() {
                return locationId + "/" + requestId
            }
        }

        val requests = HashMap<String, DownloadRequest>()

        val ongoingNotificationController = YoHost.getInstance().notificationService
        val hasOngoingNotification = ongoingNotificationController != null && ongoingNotificationController.running
        val hasWallpaper = YoHost.getInstance().isWallpaperInstalled
        currentNeeded = false
        forecastNeeded = false
        // Notification and wallpaper both use the home location, and when both are present
        // clientItem is "wallpaper".
        if (hasOngoingNotification || hasWallpaper) {
            val clientItem = if (hasWallpaper) "wallpaper" else if (hasOngoingNotification) "notification"
            else throw IllegalStateException("Unexpected clientItem")
            currentNeeded = true
            run {
                val request = DownloadRequest(locationManager.resolveHomeId(), "current", clientItem)
                requests[request.key] = request

            }
            // A home forecast is wanted only when the feature flag shows forecasts.
            if (FeatureFlags.isShowForecast) {
                forecastNeeded = true
                val request = DownloadRequest(locationManager.resolveHomeId(), "forecast", clientItem)
                requests[request.key] = request

            }
        }

        for (widgetInfo in model.widgetConfig.widgets) {
            // currentNeeded and forecastNeeded track only the home location, so widgets for other
            // places leave them unchanged.
            val isHome = "#home" == widgetInfo.locationId
            if (isHome) {
                currentNeeded = true
            }
            val locationId = LocationId.normalizeId(widgetInfo.locationId)
            // A widget location that cannot be resolved aborts the whole refresh with an
            // exception.
            val resolvedId =locationManager.resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
            run {
                val key = resolvedId + "/" + "current"
                // An existing entry is kept, so a notification or wallpaper request for the same
                // place keeps its clientItem instead of getting "widget".
                var request = requests[key]
                if (request == null) {
                    request = DownloadRequest(resolvedId, "current", "widget")
                }
                requests[key] = request
            }
            // Only widgets whose providerId is 3 or 6 add a forecast request.
            when (widgetInfo.providerId) {
                3, 6 -> {
                    if (isHome) {
                        forecastNeeded = true
                    }
                    val key = resolvedId + "/" + "forecast"
                    var request = requests[key]
                    if (request == null) {
                        request = DownloadRequest(resolvedId, "forecast", "widget")
                    }
                    requests[key] = request
                }
            }
        }

        // ids of unique work that still belongs to a wanted request; any other unfinished tagged work is cancelled
        val existingWorkIds: MutableSet<UUID> = mutableSetOf()
        for ((_, request) in requests) {
            // Each lookup uses the same name that enqueue builds, so a job scheduled earlier for a
            // wanted pair is kept.
            val workIds = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.buildUniqueName(request.locationId, request.requestId))
            for (info in workIds.get()) {
                val workId = info.id
                existingWorkIds.add(workId)
            }
        }

        for (info in workInfosFuture.get()) {
            // Finished work is skipped; for example, a widget removed since the last refresh
            // leaves its "x/current" job unmatched, unless another consumer still wants that pair,
            // so the job is cancelled here.
            if (!existingWorkIds.contains(info.id) && !info.state.isFinished) {
                workManager.cancelWorkById(info.id)
                Log2.debug("work cancelled $info")
            }
        }

        if (Devices.workManagerEnabled) {
            for ((_, request) in requests) {
                // A pair whose location info is missing is reported with its three keys and
                // skipped instead of being enqueued.
                val info = LocationInfoCollection.getOrNull(request.locationId)
                if (info == null) {
                    CrashReporter.setStringKey("locationId", request.locationId)
                    CrashReporter.setStringKey("clientItem", request.clientItem)
                    CrashReporter.setStringKey("requestId", request.requestId)
                    CrashReporter.recordException(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                // Enqueuing a pair that is already scheduled changes nothing, because enqueue uses
                // the KEEP policy.
                WeatherDownloadWorker.enqueue(request.locationId, request.requestId, request.clientItem)
            }
        }
    }

    fun registerListeners() {
        // The first refresh runs before any listener is attached, so the current state is applied
        // once even if no event ever fires.
        this.refreshWeatherWork()
        val model =YoHost.getInstance().model
        val ongoingNotificationController = YoHost.getInstance().notificationService
        if (ongoingNotificationController != null) {
            // Without a notification service there is no notification listener; the other four
            // sources are always observed.
            ongoingNotificationController.stateEvent?.addListener(ongoingNotificationListener)
        }
        YoHost.getInstance().startSignalPool.add(wallpaperListener)
        model.widgetConfig.changeEvent.add(widgetListener)
        YoModel.remoteConfig.onChange.addListener(remoteConfigListener)
        YoModel.options.onChange.addListener(optionsListener)
    }

    private inner class WallpaperListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            Log2.debug("onWallpaperInstalledSwitch(), b=" + YoHost.getInstance().isWallpaperInstalled)
            refreshWeatherWork()
        }
    }

    private inner class RemoteConfigListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Scheduling is turned off only when aggressive background download is allowed and the
            // remote flag also asks for it; any other config turns it back on.
            val isRestrictionNeeded = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() && YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed")
            enabled = !isRestrictionNeeded
            refreshWeatherWork()
        }
    }
}
