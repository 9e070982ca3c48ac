/*
 * Loads the saved locations and the repository's JSON from the options database, then registers
 * them. DbTransaction reads both inside one database transaction on the IO dispatcher. Back on the
 * UI dispatcher, doStart records whether any location was saved, links and registers the entries
 * through addLocationInfos, passes the JSON to the repository and calls done. doFinish applies the
 * manager only after a successful load.
 */
package yo.lib.mp.model.location

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationManagerLoadTask(
  val locationManager: LocationManager
) : Task() {

  override fun doFinish(e: TaskEvent) {
    // If the task finishes without success, require throws before apply is reached.
    require(isSuccess)
    locationManager.apply()
  }

  override fun doStart() {
    runBlocking {
      App.uiDispatcher.launch {
        runBlocking {
          try {
            val transaction = withContext(Dispatchers.IO) { DbTransaction().apply { run() } }
            // A cancelled task leaves the repository and the location collection untouched.
            if (isCancelled) return@runBlocking
            val error = transaction.error
            if (error != null) {
              errorFinish(error)
              return@runBlocking
            }

            // An empty locations table, as on a fresh database, marks this as the first launch.
            locationManager.repository.isFirstLaunch = transaction.locationMap.isEmpty()
            addLocationInfos(transaction.locationMap)
            transaction.json?.let { locationManager.repository.readJson(it) }

            done()
          } catch (e: Exception) {
            Log2.error(e.stackTraceToString())
            throw e
          }
        }
      }
    }
  }

  /**
   * Must run on the controller's thread. Each entry goes into the collection only if its key is
   * not already there, so infos that are already registered win over loaded ones.
   */
  fun addLocationInfos(readLocationMap: HashMap<String, LocationInfo>) {
    App.threadController.checkThread()
    val map = LinkedHashMap<String, LocationInfo>()
    for ((key, info) in readLocationMap) {
      map[key] = info.copy()
    }

    // link loaded cities and with districts
    for ((key, info) in map) {
      info.threadController = App.threadController
      val serverInfo = info.serverInfo
      // A district looks for its city in the collection first, then in the loaded map. A city
      // found only in the map is put into the collection, so later districts find it there.
      if (serverInfo.isDistrict) {
        var cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
        var cityInfo: LocationInfo? = LocationInfoCollection.getOrNull(cityId)
        cityInfo?.threadController = App.threadController
        if (cityInfo == null) {
          cityInfo = map[cityId]
          if (cityInfo == null) {
            CrashReporter.setStringKey("id", key)
            CrashReporter.setStringKey("cityId", cityId)
            CrashReporter.recordException(IllegalStateException("cityInfo missing"))
            // A district with a missing city is skipped; later entries and the built-in Oxford
            // entry are still added.
            continue
          }
          LocationInfoCollection.put(cityInfo)
        }
        info.cityInfo = cityInfo
      }

      if (LocationInfoCollection.getOrNull(key) == null) {
        LocationInfoCollection.put(info)
      }
    }

    // The built-in Oxford entry is added only when no saved location has this key. If its JSON
    // fails to read, the method throws instead of skipping it.
    if (!readLocationMap.containsKey("gn:2640729")) {
      val oxfordJson = checkNotNull(
        JsonUtil.parseObject(
          "        {\n" +
            "            \"landscape\": \"com.yowindow.village\",\n" +
            "\t\t    \"server\": {\n" +
            "                \"id\": \"gn:2640729\",\n" +
            "                \"name\": \"Oxford\",\n" +
            "                \"path\": \"2635167/6269131/2640729\",\n" +
            "                \"latitude\": \"51.75\",\n" +
            "                \"longitude\": \"-1.26\",\n" +
            "                \"e_time_zone\": \"01:00\",\n" +
            "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
            "                \"icao\": \"EGTK\",\n" +
            "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
            "            }\n" +
            "        }"
        )
      )
      val oxfordLocation = LocationInfo(null)
      if (!oxfordLocation.readJson(oxfordJson)) {
        throw RuntimeException("oxford data are broken")
      }
      LocationInfoCollection.put(oxfordLocation)
    }
  }

  /**
   * Reads the location JSON record and all location rows, and holds the results for doStart. error
   * is set only from the afterRollback callback. Exceptions raised inside the block are logged,
   * rethrown out of the transaction, and then reported instead of reaching the caller.
   */
  class DbTransaction : Runnable {
    val locationMap = HashMap<String, LocationInfo>()
    var json: JsonObject? = null
    var error: RsError? = null

    override fun run() {
      val db = MpOptionsDatabaseAccess.db
      try {
        db.transaction {
          afterRollback {
            Log2.log("afterRollback()")
            CrashReporter.recordException(
              IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded.")
            )
            this@DbTransaction.error = RsError("error", "Error")
          }

          afterCommit { Log2.log("afterCommit()") }

          try {
            val record = db.jsonMapQueries.get("location").executeAsOneOrNull()
            val jsonString = record?.json
            // A missing record, or one with null json, leaves json null, and doStart then skips
            // readJson.
            if (jsonString != null) {
              json = JsonUtil.parseObject(jsonString)
            }
            val rows = db.locationQueries.selectAll().executeAsList()
            for (row in rows) {
              val info = LocationInfo.parseJsonString(row.json)
              // If rows repeat a key, the last parsed info is kept.
              locationMap[row.key] = info
            }
          } catch (e: Exception) {
            Log2.error(e.stackTraceToString())
            throw e
          }
        }
      } catch (e: Exception) {
        CrashReporter.recordException(e)
      }
    }
  }
}
