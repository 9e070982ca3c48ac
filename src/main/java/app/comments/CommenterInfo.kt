/*
 * Represents a commenter with an id, a display name and a moderator flag. The companion parser
 * reads these from JSON, and toJsonString writes them back under the same key names, name,
 * commenterHex and isModerator, so a parsed object can be round-tripped.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getString
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putString
import rs.lib.mp.json.stringify

class CommenterInfo() {
    private var commenterHex: String = ""
    private var name = ""
    private var moderator: Boolean = false


    /**
     * Sets only the name, so the id stays empty and the moderator flag stays false until their
     * setters are called.
     */
    constructor(name: String):this() {
        this.name = name
    }

    fun setCommenterHex(commenterHex: String) {
        this.commenterHex = commenterHex
    }

    fun setName(name: String) {
        this.name = name
    }

    fun toJsonString(): String {
        val json = mutableMapOf<String, JsonElement>()
        json.putString("name", name)
        json.putString("commenterHex", commenterHex)
        // The false passed here matches the default that parse uses when isModerator is missing.
        json.putBoolean("isModerator", moderator, false)
        return stringify(JsonObject(json))
    }

    fun getCommenterHex(): String {
        return commenterHex
    }

    fun getName() = name

    fun isModerator() = moderator

    fun setModerator(value: Boolean) {
        moderator = value
    }

    companion object CommenterInfoParser {
        /**
         * The parameter is a JsonElement, so array items from the list responses and map values
         * from CommentsPage can be passed directly.
         */
        fun parse(json: JsonElement): CommenterInfo {
            val result = CommenterInfo()
            result.setName(json.getString("name") ?: "")
            result.setCommenterHex(json.getString("commenterHex") ?: "")
            result.setModerator(json.getBoolean("isModerator", false))
            return result
        }
    }
}
