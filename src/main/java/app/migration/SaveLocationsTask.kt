/*
 * Migrates saved favourite and recent locations into one JSON object stored under the "location"
 * key of the jsonMap table. doNeed is true when either section exists. Favourites are merged as
 * top-level entries, while recents go through JsonUtil.putMap under the key "recentLocations".
 */
package app.migration

import app.common.App
import app.diagnostics.CrashReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class SaveLocationsTask(
    private val json: JsonObject?,
) : CoroutineTask(App.backgroundDispatcher) {

    override fun doNeed(): Boolean {
        val favorites = JsonUtil.findElement(json, "favoriteLocations")
        val recents = JsonUtil.findElement(json, "recentLocations")
        return (favorites != null || recents != null)
    }

    override fun doRun() {
        val mergedEntries = mutableMapOf<String, JsonElement>()

        JsonUtil.findElement(json, "favoriteLocations")?.let { value ->
            val favorites = JsonUtil.stringify(value)
            // The element is stringified and re-parsed to get it as a map; a null map adds
            // nothing.
            val favoritesMap = JsonUtil.parseMap(favorites)
            mergedEntries.putAll(favoritesMap.orEmpty())
        }

        JsonUtil.findElement(json, "recentLocations")?.let { value ->
            val recents = JsonUtil.stringify(value)
            val recentsMap = JsonUtil.parseMap(recents)
            // Recents are written after favourites, so a favourite entry whose key is
            // "recentLocations" is replaced here.
            JsonUtil.putMap(mergedEntries, "recentLocations", recentsMap)
        }

        val mergedJson = JsonUtil.stringify(JsonObject(mergedEntries))
        val db = MpOptionsDatabaseAccess.db.jsonMapQueries

        db.transaction {
            // If the transaction rolls back, the failure is recorded as an exception with
            // CrashReporter instead of being lost silently.
            afterRollback {
                CrashReporter.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
            }
            afterCommit {
            }
            db.insert("location", mergedJson)
        }
    }
}
