/*
 * Pairs a comment hex string with a landscape item and converts both to and from JSON. The item is
 * stored as its own JSON string inside the outer object, so reading it takes two parses: one for
 * the outer object and one for the item string.
 */
package app.view

import app.pritavan.LandscapeItem
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class LandscapeComment(
    val commentHex: String?,
    val landscapeViewItem: LandscapeItem
) {

    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "commentHex", commentHex)
        JsonUtil.putString(map, "landscapeViewItem", landscapeViewItem.toJsonString())
        return JsonUtil.stringify(JsonObject(map))
    }

    companion object {
        fun fromJsonString(jsonString: String): LandscapeComment {
            return fromJson(JsonUtil.parse(jsonString))
        }

        fun fromJson(json: JsonElement?): LandscapeComment {
            // commentHex may be null and is passed on to the new comment as is.
            val commentHex = JsonUtil.getString(json, "commentHex")
            val landscapeViewItemStr = JsonUtil.getString(json, "landscapeViewItem")

            val landscapeViewItem = LandscapeItem.fromJson(JsonUtil.parse(landscapeViewItemStr ?: ""))
            return LandscapeComment(commentHex, landscapeViewItem)
        }
    }
}
