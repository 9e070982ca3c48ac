/*
 * Builds a group description from server JSON: id, premium flag, name and its landscapes. Each
 * element of the landscapes array becomes a ShowcaseLandscapeModel in array order.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class ServerGroupModel {
    var id: Long = 0
    var isPremium = false
    @JvmField
    var name: String = ""
    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = emptyList()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // A missing id becomes -1 here, unlike the field's initial 0.
            val id = JsonUtil.getLong(json, "id", -1)
            val isPremium = JsonUtil.getBoolean(json, "isPremium", false)
            val name = JsonUtil.getString(json, "name", "")
            val landscapes: MutableList<ShowcaseLandscapeModel> = ArrayList()
            // When the landscapes array is absent, the group gets an empty list instead of
            // failing.
            val landscapesJson = JsonUtil.getArrayOrNull(json, "landscapes")
            if (landscapesJson != null) {
                for (element in landscapesJson) {
                    val landscapeModel = ShowcaseLandscapeModel.fromJson(element)
                    landscapes.add(landscapeModel)
                }
            }
            val model = ServerGroupModel()
            model.id = id
            model.isPremium = isPremium
            model.name = name
            model.landscapes = landscapes
            return model
        }
    }
}
