/*
 * Holds one showcase landscape entry built from server JSON. fromJson reads each scalar field
 * through JsonUtil with a default. It collects the "views" array entries as strings. hasView then
 * answers membership questions against that array.
 */
package yo.lib.mp.model.landscape.showcase

import java.util.ArrayList

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtil

import kotlinx.serialization.json.jsonPrimitive

class ShowcaseLandscapeModel {
    @JvmField
    var id = 0
    var name: String? = null
    var version = 0
    /**
     * Null only when the key is missing from the JSON, so callers can tell "absent" apart from an
     * explicit false.
     */
    var isPremium // it can be absent in JSON
            : Boolean? = null
    var isWithWater = false
    var downloads: Long = 0
    var views: Array<String> = emptyArray()
    /**
     * Linear scan by string equality; always false when views is empty.
     */
    fun hasView(viewId: String): Boolean {
        return views.find{  it == viewId } != null
    }

    companion object {
        fun fromJson(json: JsonElement): ShowcaseLandscapeModel {
            val id = JsonUtil.getInt(json, "id", 0)
            val name = JsonUtil.getString(json, "name")
            val version = JsonUtil.getInt(json, "version", 0)
            // The has-check keeps isPremium null for a missing key instead of collapsing it to
            // false.
            val isPremium = if (JsonUtil.has(json, "isPremium")) JsonUtil.getBoolean(json, "isPremium", false) else null
            val downloads = JsonUtil.getLong(json, "downloads", 0L)
            val views = ArrayList<String>()
            val viewsArray = JsonUtil.getArray(json, "views")
            if (viewsArray != null) {
                // Each element must be a JSON primitive, since jsonPrimitive throws for objects or
                // arrays. content gives the text form, so ["a", 5] becomes "a" and "5".
                for (itemElement in viewsArray) {
                    val item = itemElement.jsonPrimitive
                    views.add(item.content)
                }
            }
            val result = ShowcaseLandscapeModel()
            result.id = id
            result.name = name
            result.version = version
            result.isPremium = isPremium
            result.isWithWater = JsonUtil.getBoolean(json, "isWithWater", false)
            result.downloads = downloads
            result.views = views.toTypedArray<String>()
            return result
        }
    }
}
