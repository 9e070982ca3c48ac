/*
 * Turns an RsError into "id" and "message" JSON entries and back. Both methods use the same two
 * keys.
 */
package app.common

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil

object ErrorJsonMapper {
    fun parseError(json: JsonObject?): RsError {
        // The cast makes a null id fail, while a null message is passed on.
        val errorId = JsonUtil.getString(json, "id") as String
        val errorMessage: String? = JsonUtil.getString(json, "message")
        return RsError(errorId, errorMessage)
    }

    fun writeError(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", error.errorId)
        JsonUtil.putString(map, "message", error.errorMessage)
    }
}
