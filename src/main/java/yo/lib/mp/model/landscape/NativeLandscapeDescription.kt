package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A built-in landscape described by a manifest text in the relaxed form of NativeLandscapeInfos
 * (unquoted keys, numbers as strings).
 */
class NativeLandscapeDescription(private val text: String) {
    fun createInfo(): LandscapeInfo {
        val json = LENIENT.parseToJsonElement(text).jsonObject
        val id = checkNotNull(JsonUtil.getString(json, "id")) { "native landscape id missing" }
        val info = LandscapeInfo(id)
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        info.manifest = manifest
        return info
    }

    companion object {
        private val LENIENT = Json { isLenient = true }
    }
}
