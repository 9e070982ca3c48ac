/*
 * Holds a group's locally kept flags and timestamp, and converts them to and from a JSON object.
 * toJson and fromJson use the same three keys, so a model survives a round trip through the
 * database.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

class LocalGroupModel {
    @JvmField
    var isNew: Boolean = false
    var timestamp: Long = 0
    @JvmField
    var isNotified: Boolean = true
    fun toJson(): JsonElement {
        return JsonObject(
        mapOf(
                "isNew" to JsonPrimitive(isNew),
                "isNotified" to JsonPrimitive(isNotified),
                "timestamp" to JsonPrimitive(timestamp)
            )
        )
    }

    companion object {
        /**
         * Each key falls back to the value passed here. For example, {"isNew":true} yields isNew
         * true, isNotified true and timestamp 0.
         */
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonUtil.getBoolean(json, "isNew", false)
            val isNotified = JsonUtil.getBoolean(json, "isNotified", true)
            val timestamp = JsonUtil.getLong(json, "timestamp", 0L)
            val model = LocalGroupModel()
            model.isNew = isNew
            model.isNotified = isNotified
            model.timestamp = timestamp
            return model
        }
    }
}
