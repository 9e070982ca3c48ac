/*
 * Decides whether the cached weather record of one previously visited geo-location can stand in
 * for the current geo-location, and passes the choice to a callback. The distance from the old
 * position to the current geo-location is checked first, and outside the transient radius the
 * answer is null. A loaded and updated record is returned at once. Otherwise the search steps back
 * one visited index and picks between the two records by freshness and download time.
 */
package yo.lib.mp.model.location

import app.common.Log2
import app.diagnostics.CrashReporter
import app.util.ThreadChecks
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class LocationManagerDeepFindBestTransientWeatherRecordClosure internal constructor(
  private val oldInfo: LocationInfo,
  private val manager: LocationManager,
  private val callback: WeatherCacheRecord.Callback,
  private val requestId: String,
  private val visitedGeoLocationIndex: Int
) : WeatherCacheRecord.Callback {
  override fun run(record: WeatherCacheRecord?) {
    val oldPosition = oldInfo.earthPosition
    // Throws when the manager's geo-location info has no location id.
    val info = LocationInfoCollection.get(checkNotNull(manager.geoLocationInfo.locationId))
    val position = info.earthPosition
    val distance = ThreadChecks.distance(
      oldPosition.latitude,
      oldPosition.longitude,
      position.latitude,
      position.longitude
    )
    // For example, a distance of 3500 against a radius of 5000 counts as transient, and the trace
    // logs it as distance=3.5.
    val isTransient = distance < manager.transientWeatherRadiusMeters
    val isUpdated = record != null && record.isUpdated
    val isLoaded = record != null && record.isWeatherLoaded
    if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
      val name = oldInfo.name
      val id = oldInfo.id
      val distanceKm = distance / 1000f
      val isExpired = record != null && record.isExpired
      // When there is no record, the trace logs the text null, so a missing record can be told
      // apart from false.
      val updatedStr: Any = if (record != null) isUpdated else "null"
      val loadedStr: Any = if (record != null) isLoaded else "null"
      val homeName = info.name
      Log2.log(
        "old geo-location, name=" + name + ", id=" + id + ", distance=" + distanceKm +
          ", insideRadius=" + isTransient + ", isExpired=" + isExpired + ", isUpdated=" + updatedStr +
          ", isWeatherLoaded=" + loadedStr + ", home name=" + homeName
      )
    }
    if (!isTransient) {
      callback.run(null)
      return
    }
    if (!isLoaded || !isUpdated) {
      // Walk back through the previously visited geo-locations.
      val previousRecord = record
      // The order of preference is an updated older record, then this record if unexpired with a
      // download time, then the older record by the same rule, then this record if it has any
      // download time, else null. An unexpired record without a download time is reported and
      // passed over.
      manager.deepFindBestTransientWeatherRecord(
        requestId,
        visitedGeoLocationIndex - 1,
        object : WeatherCacheRecord.Callback {
          override fun run(oldRecord: WeatherCacheRecord?) {
            if (oldRecord != null && oldRecord.isUpdated) {
              callback.run(oldRecord)
              return
            }
            if (previousRecord != null && !previousRecord.isExpired) {
              if (previousRecord.downloadTime != null) {
                callback.run(previousRecord)
                return
              }
              CrashReporter.recordException(IllegalStateException("record.downloadTime is null"))
            }
            if (oldRecord != null && !oldRecord.isExpired) {
              if (oldRecord.downloadTime != null) {
                callback.run(oldRecord)
                return
              }
              CrashReporter.recordException(IllegalStateException("record.downloadTime is null"))
            }
            if (previousRecord?.downloadTime != null) {
              callback.run(previousRecord)
            } else {
              callback.run(null)
            }
          }
        }
      )
      return
    }
    callback.run(record)
  }
}
