/*
 * Holds a landscape's counts and premium flag. The same keys (likes, downloads, premium) serve
 * both for reading the server's answer and for the stored text.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** What the landscape server tells about a landscape: likes, downloads and whether it is premium. */
class ServerLandscapeInfo {
    var likesCount = 0
    var downloadsCount = 0
    var isPremium = false

    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putInt(map, "likes", likesCount)
        JsonUtil.putInt(map, "downloads", downloadsCount)
        JsonUtil.putBoolean(map, "premium", isPremium)
        return JsonUtil.stringify(JsonObject(map))
    }

    companion object {
        fun fromServerJson(json: JsonElement?): ServerLandscapeInfo {
            val result = ServerLandscapeInfo()
            // Keys missing from json fall back to 0, 0 and false.
            result.likesCount = JsonUtil.getInt(json, "likes", 0)
            result.downloadsCount = JsonUtil.getInt(json, "downloads", 0)
            result.isPremium = JsonUtil.getBoolean(json, "premium", false)
            return result
        }

        /**
         * Null when the text does not parse to a JSON object. Output of toJsonString reads back
         * here with the same values.
         */
        fun fromJsonStringOrNull(text: String?): ServerLandscapeInfo? {
            val json = JsonUtil.parseObjectOrNull(text) ?: return null
            return fromServerJson(json)
        }
    }
}
