/*
 * Holds five depth settings for a landscape and converts them to and from JSON. readJson sets
 * every field from its key and falls back to the companion default when a key is absent. Because
 * of this, reading a partial object resets the missing fields to their defaults rather than
 * keeping their earlier values. toJson always writes all five keys. The setters are private, so
 * readJson is the only way to change the values after construction.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

class DepthInfo {
    var horizonMeters: Float = HORIZON_METERS
        private set
    var nearMeters: Float = NEAR_METERS
        private set
    var farMeters: Float = FAR_METERS
        private set
    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set
    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    fun readJson(json: JsonElement) {
        nearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS)
        farMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS)
        horizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    fun toJson(): JsonObject {
        // LinkedHashMap keeps the keys in the order they are written, which is the same order
        // readJson reads them.
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putFloat(map, "nearMeters", nearMeters)
        JsonUtil.putFloat(map, "farMeters", farMeters)
        JsonUtil.putFloat(map, "horizonMeters", horizonMeters)
        JsonUtil.putFloat(map, "horizonStartDepth", horizonStartDepth)
        JsonUtil.putFloat(map, "horizonGraphShiftX", horizonGraphShiftX)
        return JsonObject(map)
    }

    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
