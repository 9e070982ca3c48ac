package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class ServerShowcaseVersionModel {
    /**
     * This is null when the server JSON has no versionTimestamp.
     */
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val versionTimestamp = JsonUtils.getStringOrNull(json, "versionTimestamp")
            val model = ServerShowcaseVersionModel()
            model.versionTimestamp = versionTimestamp
            return model
        }
    }
}
