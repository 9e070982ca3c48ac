/*
 * Pairs a view's WaterConfig with a mask rectangle. Only maskRect goes to and from JSON; config
 * arrives through setConfig. Without a config, the getters give a NaN horizon and a 0 shift.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.thread.ThreadProtectedNode

/**
 * The water of one landscape view: the manifest's config plus what is learned at run time (the
 * water mask's bounds), which is stored with the view.
 */
class WaterInfo(val viewInfo: LandscapeViewInfo) : ThreadProtectedNode() {
    var config: WaterConfig? = null
        private set

    var maskRect: Rect2? = null

    val horizonLevel: Float
        get() = config?.horizonLevel ?: Float.NaN

    val reflectionShift: Float
        get() = config?.reflectionShift ?: 0f

    fun setConfig(value: WaterConfig) {
        config = value
    }

    fun setContent(other: WaterInfo) {
        config = other.config
        // A fresh Rect2 means the two infos do not share one rectangle object, while the config
        // object is shared.
        maskRect = other.maskRect?.let { Rect2(it.left, it.top, it.width, it.height) }
    }

    fun copy(viewInfo: LandscapeViewInfo): WaterInfo {
        val result = WaterInfo(viewInfo)
        result.setContent(this)
        return result
    }

    fun readJson(json: JsonObject) {
        // With no maskRect node, the current rectangle stays as it is. Missing coordinates inside
        // the node become 0.
        val rect = JsonUtil.getObject(json, "maskRect") ?: return
        maskRect = Rect2(
            JsonUtil.getFloat(rect, "x", 0f), JsonUtil.getFloat(rect, "y", 0f),
            JsonUtil.getFloat(rect, "width", 0f), JsonUtil.getFloat(rect, "height", 0f),
        )
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Without a rectangle nothing is written, matching readJson's early return. The keys x, y,
        // width and height carry left, top, width and height.
        val rect = maskRect ?: return
        val r = JsonUtil.createChildMap(map, "maskRect")
        JsonUtil.putFloat(r, "x", rect.left)
        JsonUtil.putFloat(r, "y", rect.top)
        JsonUtil.putFloat(r, "width", rect.width)
        JsonUtil.putFloat(r, "height", rect.height)
    }
}
