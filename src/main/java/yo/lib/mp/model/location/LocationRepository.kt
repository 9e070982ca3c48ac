package yo.lib.mp.model.location

import app.common.App
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Stores the location manager's state (the "location" entry of the jsonMap table) and every known
 * location (the location table) in the options database.
 */
class LocationRepository(private val manager: LocationManager) {
    var isFirstLaunch = false

    /** The last save started; a new one starts when the manager changes again. */
    var writeTransactionTask: Task = WriteTask(null, emptyList())
        private set

    fun readJson(json: JsonObject) {
        manager.readStateJson(json)
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        manager.writeStateJson(map)
        return JsonObject(map)
    }

    /** Saves the manager state and all locations in one transaction, off the main thread. */
    fun save() {
        val parcels = LocationInfoCollection.map.values.map { LocationInfoParcel(it.id, JsonUtil.stringify(it.toJson())) }
        val task = WriteTask(JsonUtil.stringify(writeJson()), parcels)
        writeTransactionTask = task
        task.start()
    }

    class LocationInfoParcel(val id: String, val json: String)

    private class WriteTask(private val stateJson: String?, private val parcels: List<LocationInfoParcel>) :
        CoroutineTask(App.backgroundDispatcher) {
        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                if (stateJson != null) db.jsonMapQueries.insert("location", stateJson)
                for (parcel in parcels) db.locationQueries.insert(parcel.id, parcel.json)
            }
        }
    }

    companion object {
        fun idsToJson(ids: List<String>): JsonArray = JsonArray(ids.map { JsonPrimitive(it) })
    }
}
