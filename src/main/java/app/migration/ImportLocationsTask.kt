/*
 * Imports legacy location entries from a JSON object's "locations"."location" array into the
 * location table. doNeed reports work only when that array exists. Each entry is stored as its
 * full JSON string, keyed by its normalized "server" id. Entries are collected first and then
 * inserted in a single transaction.
 */
package app.migration

import app.common.App
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationRepository

class ImportLocationsTask(private val json: JsonObject?) : CoroutineTask(App.backgroundDispatcher) {
    override fun doNeed(): Boolean {
        val json = json ?: return false
        val locationsElement = JsonUtil.findObject(json, "locations") ?: return false
        val locationElement = JsonUtil.findArray(locationsElement, "location")
        return locationElement != null;
    }

    override fun doRun() {
        saveLocations()
    }

    private fun saveLocations() {
        val locationsElement = JsonUtil.findObject(json, "locations") ?: return
        val locationsArray = JsonUtil.findArray(locationsElement, "location") ?: return
        val parcels = ArrayList<LocationRepository.LocationInfoParcel>()
        for (i in 0 until locationsArray.size) {
            // jsonObject throws IllegalArgumentException if an array element is not a JSON object,
            // which aborts the whole import before any insert.
            val locationObject = locationsArray[i].jsonObject
            val serverObject = JsonUtil.findObject(locationObject, "server")
            // Entries with no server object, no id, or an id that normalizeIdOrNull rejects are
            // skipped rather than failing the import.
            val id = LocationId.normalizeIdOrNull(JsonUtil.findString(serverObject, "id")) ?: continue
            // The whole location object, server section included, is stored. This local json
            // shadows the constructor field only inside the loop.
            val json = JsonUtil.stringify(locationObject)
            parcels.add(LocationRepository.LocationInfoParcel(id, json))
        }
        val db = MpOptionsDatabaseAccess.db.locationQueries
        db.transaction {
            for (parcel in parcels) {
                db.insert(parcel.id, parcel.json)
            }
        }
    }
}
