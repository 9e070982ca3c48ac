package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtil

/**
 * Holds the depth settings of a landscape view. Each value keeps its default until readJson
 * supplies a value.
 */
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

    /**
     * Every key falls back to its default, so a missing key resets that field to the default
     * instead of keeping an earlier value.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonUtil.getFloat(json, "nearMeters", NEAR_METERS)
        farMeters = JsonUtil.getFloat(json, "farMeters", FAR_METERS)
        horizonMeters = JsonUtil.getFloat(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonUtil.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonUtil.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
