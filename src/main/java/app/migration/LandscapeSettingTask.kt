/*
 * Copies the legacy "locationManager"."random" element into the jsonMap table under the key
 * "landscape". doNeed checks only that "locationManager" exists, not that "random" does.
 */
package app.migration

import app.common.App
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LandscapeSettingTask(private val json: JsonObject?) : CoroutineTask(App.backgroundDispatcher) {
    override fun doNeed(): Boolean {
       return json?.let { json -> JsonUtil.findElement(json, "locationManager") != null } ?: false
    }

    override fun doRun() {
        saveLandscape()
    }

    private fun saveLandscape() {
        val locationManager = JsonUtil.findElement(json, "locationManager")
        val random = JsonUtil.findElement(locationManager, "random")
        val randomJson = JsonUtil.stringify(random)
        MpOptionsDatabaseAccess.db.let { db ->
            db.transaction {
                // This is a single insert wrapped in a transaction, so it is committed or rolled
                // back as one unit.
                db.jsonMapQueries.insert("landscape", randomJson)
            }
        }
    }
}
