/*
 * Immutable water settings of a manifest view. fromJson reads them and toJson writes every field
 * back under the same keys, so a config survives a write and a read.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** The water a landscape manifest declares ("water": type, horizon, camera, reflection, color). */
class WaterConfig(
    val type: String?,
    val horizonLevel: Float,
    val cameraAltitudeMeters: Float,
    val cameraFieldOfViewDegrees: Float,
    val reflectionShift: Float,
    val oceanFlowDirectionDegrees: Float,
    val color: String?,
) {
    /**
     * Writes all seven keys unconditionally, whereas LandscapeViewManifest.writeJson skips default
     * values.
     */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(map, "type", type)
        JsonUtil.putFloat(map, "horizonLevel", horizonLevel)
        JsonUtil.putFloat(map, "cameraAltitudeMeters", cameraAltitudeMeters)
        JsonUtil.putFloat(map, "cameraFieldOfViewDegrees", cameraFieldOfViewDegrees)
        JsonUtil.putFloat(map, "reflectionShift", reflectionShift)
        JsonUtil.putFloat(map, "oceanFlowDirectionDegrees", oceanFlowDirectionDegrees)
        JsonUtil.putString(map, "color", color)
        return JsonObject(map)
    }

    companion object {
        /**
         * Only reflectionShift and oceanFlowDirectionDegrees get an explicit 0 default when
         * absent. WaterInfo likewise reports a reflection shift of 0 when there is no config.
         */
        fun fromJson(json: JsonObject): WaterConfig = WaterConfig(
            JsonUtil.getString(json, "type"),
            JsonUtil.getFloat(json, "horizonLevel"),
            JsonUtil.getFloat(json, "cameraAltitudeMeters"),
            JsonUtil.getFloat(json, "cameraFieldOfViewDegrees"),
            JsonUtil.getFloat(json, "reflectionShift", 0f),
            JsonUtil.getFloat(json, "oceanFlowDirectionDegrees", 0f),
            JsonUtil.getString(json, "color"),
        )
    }
}
