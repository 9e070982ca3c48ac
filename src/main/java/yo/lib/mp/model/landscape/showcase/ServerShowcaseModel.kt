/*
 * Parses the server's full showcase reply into a version stamp, a total count and a list of
 * groups, and indexes those groups by id for lookups.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class ServerShowcaseModel {
    var versionTimestamp: String? = null
    var totalGroupCount = 0
    /**
     * Set only by fromJson; reading it on an instance made with the plain constructor throws
     * UninitializedPropertyAccessException.
     */
    lateinit var groups: List<ServerGroupModel>

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonUtil.getStringOrNull(json, "versionTimestamp")
            // Taken from its own key, so it can differ from groups.size.
            val totalGroupCount = JsonUtil.getInt(json, "totalGroupCount", 0)
            val groups: MutableList<ServerGroupModel> = ArrayList()
            val groupsJson = JsonUtil.getArrayOrNull(json, "groups")
            if (groupsJson != null) {
                for (element in groupsJson) {
                    val groupModel = ServerGroupModel.fromJson(element)
                    groups.add(groupModel)
                }
            }
            val model = ServerShowcaseModel()
            model.versionTimestamp = versionTimestamp
            model.totalGroupCount = totalGroupCount
            model.groups = groups
            return model
        }
    }

    /**
     * Builds a fresh map on each call; if two groups share an id, the later one in the list wins.
     */
    fun groupMap(): Map<Long, ServerGroupModel> {
        val map = HashMap<Long, ServerGroupModel>()
        for (group in this.groups) {
            map[group.id] = group
        }
        return map
    }
}
