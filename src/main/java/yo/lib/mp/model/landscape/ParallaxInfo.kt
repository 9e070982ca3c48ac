/*
 * Holds the parallax settings for a landscape, which are filled from JSON and can be written back
 * to JSON. readJson sets every field again on each call, and any key that is missing falls back to
 * a companion default. radiusFactor may be given either as an object with x and y or as a single
 * number. toJson always writes the object form, so a single number such as 0.5 comes back as x 0.5
 * and y 0.5.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.PointF2

class ParallaxInfo {
    var quality = QUALITY
        private set
    var focus = FOCUS
        private set
    var radiusFactor: PointF2? = null
        private set
    /**
     * Before readJson runs this is 0, but after a readJson call without a speedRps key it becomes
     * SPEED_RPS.
     */
    var speedRps: Float = 0f
        private set

    fun readJson(json: JsonElement) {
        quality = JsonUtil.getInt(json, "quality", QUALITY)
        focus = JsonUtil.getFloat(json, "focus", FOCUS)
        // This is cleared first so that a value from an earlier readJson call does not survive
        // JSON that lacks radiusFactor.
        radiusFactor = null
        var radiusFactorObject: JsonElement? = null
        val radiusFactorElement = JsonUtil.findElement(json, "radiusFactor")
        if (radiusFactorElement != null) {
            radiusFactorObject = radiusFactorElement
        }
        // In the object form both x and y are required: a missing or non-numeric value gives NaN,
        // and the method then throws with the whole JSON in the message. When it throws,
        // radiusFactor stays null.
        if (radiusFactorObject != null && radiusFactorObject is JsonObject) {
            var radiusFactorValue = JsonUtil.getFloatOrNaN(radiusFactorObject, "x")
            val value: Float
            if (radiusFactorValue.isNaN()) {
                throw NumberFormatException("x is unexpected, json..." + JsonUtil.toJsonString(json))
            } else {
                value = radiusFactorValue
            }
            radiusFactorValue = JsonUtil.getFloatOrNaN(radiusFactorObject, "y")
            if (radiusFactorValue.isNaN()) {
                throw NumberFormatException("y is unexpected, json..." + JsonUtil.toJsonString(json))
            }
            radiusFactor = PointF2(value, radiusFactorValue)
        } else {
            // A plain number applies the same factor to both axes
            val radiusFactorValue = JsonUtil.getFloat(json, "radiusFactor", Float.NaN)
            // NaN serves as the marker for "no number", so radiusFactor stays null if the key is
            // absent.
            if (!radiusFactorValue.isNaN()) {
                radiusFactor = PointF2(radiusFactorValue, radiusFactorValue)
            }
        }
        speedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS)
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.putInt(map, "quality", quality)
        JsonUtil.putFloat(map, "focus", focus)
        // When radiusFactor is null the key is left out entirely, which makes a later readJson
        // leave it null again.
        radiusFactor?.let {
            val radiusFactorMap = JsonUtil.createChildMap(map, "radiusFactor")
            JsonUtil.putFloat(radiusFactorMap, "x", it.x)
            JsonUtil.putFloat(radiusFactorMap, "y", it.y)
        }
        JsonUtil.putFloat(map, "speedRps", speedRps)
        return JsonObject(map)
    }

    companion object {
        /**
         * SPEED_RPS is a mutable field exposed to Java, so changing it alters the default used by
         * later readJson calls. Objects that have already been read keep their value.
         */
        @JvmField
        var SPEED_RPS: Float = 0.25f
        private const val QUALITY = 1
        private const val FOCUS = 0f
    }
}
