/*
 * Follows device location through a LocationProvider and decides when a fix needs a fresh geo-info
 * download. Fix events reach locationChange, which downloads when the fix is more than 500 from
 * the stored coordinates. Otherwise it answers open GeoLocationRequestTasks with the current
 * locationInfo. locationInfoKnown then stores the resolved location, the visit history and the
 * city stay times. The provider monitors while a requestMonitoring call is unreleased or a task is
 * open, and location is enabled. setLocationService must come first, because locationService
 * throws until then.
 */
package yo.lib.mp.model.location

import app.common.Log2
import app.location3.LocationFix
import app.location3.LocationProvider
import app.location3.LocationTask
import app.sound.TimeFormat
import app.util.ThreadChecks
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.geo.GeoLocationInfo
import app.state.Devices

class GeoLocationMonitor(private val locationManager: LocationManager) {
  private var _locationService: LocationProvider? = null
  val onLastGeoLocationChange = Signal<Event>()
  /**
   * The latest id is last and locationInfoKnown adds no repeats: it moves a seen id to the end and
   * drops the oldest once there are more than MAX_LAST_LOCATIONS (50).
   */
  val visitedLocationIds = ArrayList<String>()
  var locationInfo: LocationInfo? = null
    private set
  /**
   * Notification loops iterate over copies of this list, so a task removed during its own callback
   * does not disturb the loop.
   */
  private var locationRequestTasks = ArrayList<GeoLocationRequestTask>()
  private var monitoringRequestCount = 0
  private var detectLocationTask: LocationTask? = null

  /**
   * Throws if a fix task is already running. A null task from the provider leaves nothing running.
   * Otherwise the finish listener clears the field and lets updateMonitoring decide whether
   * continuous monitoring starts.
   */
  private fun detectLocation() {
    if (detectLocationTask != null) {
      throw IllegalStateException("androidLocationRequestTask is already running")
    }
    val detectLocationTask = locationService.buildFixTask()
    this.detectLocationTask = detectLocationTask
    if (detectLocationTask == null) return
    detectLocationTask.onFinishSignal.addPersistentListener {
      this.detectLocationTask = null
      updateMonitoring()
    }
    detectLocationTask.start()
  }

  private val onLocationChange = EventListener<LocationFix> {
    locationChange(checkNotNull(it))
  }

  /**
   * True when either stored coordinate is NaN (none known yet) or ThreadChecks.distance exceeds
   * 500, which the log reports in meters; 600 gives true, and exactly 500 gives false.
   */
  private fun isSignificantlyAway(latitude: Double, longitude: Double, fix: LocationFix): Boolean {
    val latitude2 = fix.latitude
    val longitude2 = fix.longitude
    val needDownload: Boolean
    if (latitude.isNaN() || longitude.isNaN()) {
      needDownload = true
    }
    else {
      val distance = ThreadChecks.distance(latitude, longitude, latitude2, longitude2)
      needDownload = distance > 500
      if (TRACE && !LocationProvider.verboseEnabled) {
        Log2.log("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$needDownload\ndistance between location and last lastGeoLocation is $distance meters")
      }
    }
    return needDownload
  }

  private fun locationChange(fix: LocationFix) {
    if (TRACE) {
      Log2.log("GeoLocationMonitor.locationChange(), ${fix.latitude},${fix.longitude}, accuracy=${fix.accuracy}")
    }
    val geoLocationInfo = locationManager.geoLocationInfo
    val needDownload = isSignificantlyAway(geoLocationInfo.latitude, geoLocationInfo.longitude, fix)
    if (needDownload) {
      Log2.log("Significant location-change, ${fix.latitude},${fix.longitude}, accuracy=${fix.accuracy}, distance=${ThreadChecks.distance(geoLocationInfo.latitude, geoLocationInfo.longitude, fix.latitude, fix.longitude)}")
    }
    val geoInfoDownloader = checkNotNull(locationManager.getGeoInfoDownloader())
    val downloadPending = geoInfoDownloader.isPending()

    // A nearby fix confirms the current city. lastCityIdTimestamp is refreshed for the stay check
    // in locationInfoKnown, and any pending download is cancelled.
    if (!needDownload) {
      geoLocationInfo.lastCityIdTimestamp = TimeFormat.currentTimeMs()
      if (downloadPending) {
        geoInfoDownloader.cancel()
      }
    }

    if (needDownload) {
      geoInfoDownloader.download(fix, false)
    }
    else {
      val list = ArrayList<GeoLocationRequestTask>()
      list.addAll(locationRequestTasks)
      val length = list.size
      for (i in 0 until length) {
        val task = list[i]
        task.onLocationDetectionFinish(locationInfo, null)
      }
    }
  }

  private val onMonitoringError = EventListener<RsError> {
    monitoringError(it as RsError)
  }

  private fun monitoringError(e: RsError) {
    val tasks = locationRequestTasks.toTypedArray()
    for (task in tasks) {
      task.onLocationDetectionFinish(null, e)
    }
  }

  private val onLocationPermissionChange = EventListener<Any?> {
    locationManager.onLocationPermissionChange()
  }


  /**
   * Example: count 0, one open task, location enabled and the provider idle gives startMonitoring.
   * The provider is touched only when its monitoring flag differs from the wanted state, so
   * repeated calls do nothing.
   */
  private fun updateMonitoring() {
    val needMonitoring = (monitoringRequestCount > 0 || locationRequestTasks.size > 0) && Devices.isLocationEnabled()
    if (TRACE) {
      Log2.log("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
    }
    if (locationService.monitoring == needMonitoring) {
      return
    }
    if (!needMonitoring) {
      locationService.stopMonitoring()
    }
    else {
      locationService.startMonitoring()
    }
  }

  private var isDisposed = false
  private var isMonitoring = false


  fun dispose() {
    isDisposed = true
    locationService.dispose()
  }


  /**
   * locationInfo and the history are updated before the id is checked in LocationInfoCollection,
   * so a missing entry throws after those changes. Listeners are notified before the open tasks.
   */
  fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
    val id = info.id
    val indexOf = visitedLocationIds.indexOf(id)
    if (indexOf != -1) {
      visitedLocationIds.removeAt(indexOf)
      // need to make this locationId as last one in the array
    }
    visitedLocationIds.add(id)
    val length = visitedLocationIds.size
    if (length > MAX_LAST_LOCATIONS) {
      visitedLocationIds.removeAt(0)
    }

    locationInfo = info
    if (TRACE) {
      Log2.log("locationInfoKnown(), id=$id, name=${info.formatTitleWithSubtitle()}")
    }
    LocationInfoCollection.getOrNull(id) ?: throw IllegalStateException("LocationInfo is null for locationId=$id")
    val geoLocationInfo = locationManager.geoLocationInfo
    geoLocationInfo.setCoordinates(latitude, longitude)
    geoLocationInfo.altitude = altitude
    geoLocationInfo.accuracy = accuracy
    val newLocationCityId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(id))
    val prevLocationId = LocationId.normalizeIdOrNull(geoLocationInfo.locationId)
    val prevCityId = LocationId.normalizeIdOrNull(locationManager.resolveCityIdOrNull(geoLocationInfo.locationId))
    // The previous city becomes recent only if both timestamps are set and the stay exceeded
    // 7200000 ms. First 0 and last 9000000 qualifies; last 7000000 does not. The new city's stay
    // starts now.
    if (prevCityId != newLocationCityId) {
      val maxTimeIntervalToCount = 7200 * 1000L
      if (prevCityId != null && !TimeFormat.isUnset(geoLocationInfo.firstCityIdTimestamp) && !TimeFormat.isUnset(geoLocationInfo.lastCityIdTimestamp)
        && geoLocationInfo.lastCityIdTimestamp - geoLocationInfo.firstCityIdTimestamp > maxTimeIntervalToCount
      ) {
        locationManager.addRecent(prevCityId)
      }
      geoLocationInfo.firstCityIdTimestamp = TimeFormat.currentTimeMs()
    }
    if (prevLocationId != id) {
      geoLocationInfo.locationId = id
    }

    geoLocationInfo.lastCityIdTimestamp = TimeFormat.currentTimeMs()
    geoLocationInfo.apply()

    onLastGeoLocationChange.dispatch(null)
    val list = ArrayList(locationRequestTasks)
    val length2 = list.size
    for (i in 0 until length2) {
      val task = list[i]
      task.onLocationDetectionFinish(info, null)
    }
  }

  fun onLocationRequestTaskFinish(task: GeoLocationRequestTask?) {
    locationRequestTasks.remove(task)
    updateMonitoring()
  }

  /**
   * With monitoring on, a known location and no pending download, the task is answered at once.
   * With monitoring off, updateMonitoring may start it.
   */
  fun onLocationRequestTaskStart(task: GeoLocationRequestTask) {
    locationRequestTasks.add(task)
    if (locationService.monitoring) {
      val geoInfoDownloader = checkNotNull(locationManager.getGeoInfoDownloader())
      if (locationInfo != null && !geoInfoDownloader.isPending()) {
        task.onLocationDetectionFinish(locationInfo, null)
      }
    }
    else {
      updateMonitoring()
    }
  }

  fun releaseMonitoring() {
    if (monitoringRequestCount == 0) throw IllegalStateException("monitoringRequestCount is 0")
    monitoringRequestCount--
    updateMonitoring()
  }


  /**
   * Does not start monitoring itself. Unless the provider already monitors or a fix task is
   * running, it takes one fix first, and that task's finish handler calls updateMonitoring.
   */
  fun requestMonitoring() {
    monitoringRequestCount++
    val locationService = locationService
    if (locationService.monitoring) {
      return
    }
    if (detectLocationTask != null) {
      return
    }
    detectLocation()
  }

  /**
   * The same instance is ignored. An old provider loses the three listeners and is disposed before
   * the new one gets them; then the manager updates its watching.
   */
  fun setLocationService(service: LocationProvider) {
    if (_locationService == service) {
      return
    }
    _locationService?.let {
      val p = it
      p.fixEvents.removeListener(onLocationChange)
      p.errorEvents.removeListener(onMonitoringError)
      p.stateEvents.removeListener(onLocationPermissionChange)
      p.dispose()
    }
    _locationService = service
    val l = service

    l.fixEvents.addListener(onLocationChange)
    l.errorEvents.addListener(onMonitoringError)
    l.stateEvents.addListener(onLocationPermissionChange)
    locationManager.updateGeoLocationWatching()
  }

  fun start() {
    val id = locationManager.geoLocationInfo.locationId
    if (id != null) {
      locationInfo = LocationInfoCollection.getOrNull(id)
      visitedLocationIds.add(id)
    }
  }

  /**
   * Throws NullPointerException until setLocationService runs, while the high-accuracy methods do
   * nothing when no provider is set.
   */
  val locationService: LocationProvider
    get() = _locationService ?: throw NullPointerException("locationService is not assigned yet")


  companion object {
    private const val MAX_LAST_LOCATIONS = 50

    @JvmStatic
    val defaultGeoLocationServiceId: String
      get() = if (YoModel.store == Store.HUAWEI) "huawei_fused" else "google_fused"
    @JvmField
    var TRACE = false
  }


  fun releaseHighAccuracy() {
    _locationService?.releaseHighAccuracy()
  }

  fun requestHighAccuracy() {
    _locationService?.requestHighAccuracy()
  }
}
