/*
 * Parses only the versionTimestamp string from server JSON, leaving it null when getStringOrNull
 * finds nothing.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val versionTimestamp = JsonUtil.getStringOrNull(json, "versionTimestamp")
            val model = ServerShowcaseVersionModel()
            model.versionTimestamp = versionTimestamp
            return model
        }
    }
}
