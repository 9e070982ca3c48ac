/*
 * Runs a one-time migration that normalizes station ids for every location whose current provider
 * is "aeris". A "pws:" prefix is stripped, then "PWS_" is added unless the id already starts with
 * "PWS_" or "MID_". Changed locations are marked with a stationInfo delta. All location info is
 * then applied, followed by the collection and the location manager. The migrated flag is set
 * before done().
 */
package app.migration

import app.common.Log2
import app.host.YoHost
import app.log.Logger
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings

class FixAerisStationPrefixesTask : Task() {
    override fun doStart() {
        Logger.log("FixAerisStationPrefixesTask.doStart()")
        val locationManager = YoHost.instance.model.locationManager

        LocationInfoCollection.map.forEach map@{ (_, info) ->
            val stationInfo = info.stationInfo ?: return@map
            val providerId = info.getProviderId("current")
            Log2.log("station, id=${stationInfo.id}, location=${info.name}, provider=${providerId}")
            if ("aeris" == providerId) {
                var id = stationInfo.id
                var isIdUpdated = false
                if (id != null && id.startsWith("pws:")) {
                    Log2.log("aeris \"pws:\" prefix stripped.");
                    id = id?.substring(4)
                    isIdUpdated = true
                }
                // For example, "pws:KX1" becomes "KX1" and then "PWS_KX1", while "pws:MID_7"
                // becomes "MID_7" and gets no new prefix.
                if (id != null && (id.indexOf("PWS_") !== 0) && (id.indexOf("MID_") !== 0)) {
                    Log2.log("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id");
                    id = "PWS_${id}"
                    isIdUpdated = true
                }
                if (isIdUpdated) {
                    Log2.log("updating StationInfo.id with id=$id");
                    stationInfo.id = id
                    info.requestDelta().stationInfo = true
                }
            }
            // This runs for every location that has station info, whether or not its provider is
            // aeris or its id changed.
            info.apply()
        }
        LocationInfoCollection.apply()
        locationManager.apply()
        GeneralSettings.isFixAerisStationPrefixesMigrated = true
        done()
    }
}
