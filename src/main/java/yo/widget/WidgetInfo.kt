/*
 * Holds one widget's settings (id, provider, location, scale, controls flag) and converts them to
 * and from a JSON map. toJson writes id, providerId, locationId and showControls, but not scale.
 * fromJson fills in defaults for missing keys, and clone copies every field, including the two
 * that the constructor does not take.
 */
package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.location.LocationId

class WidgetInfo(id: Int, providerId: Int, locationId: String): Cloneable {
    @JvmField
    var infoId = 0
    @JvmField
    var providerId = 0
    var scale = 0f
    @JvmField
    var locationId: String
    var showControls = false

    init {
        infoId = id
        this.providerId = providerId
        this.locationId = locationId
        // Always true here; fromJson overwrites it only when it is given a non-null object.
        showControls = true
    }

    fun toJson(parentJson: MutableMap<String, JsonElement>) {
        // Rejects a location id that becomes empty after stripGn, before anything is written.
        if ("" == LocationId.stripGn(this.locationId)) {
            throw IllegalArgumentException("locationId is an empty string")
        }
        JsonUtil.putString(parentJson, "id", "" + this.infoId)
        JsonUtil.putInt(parentJson, "providerId", this.providerId)
        JsonUtil.putString(parentJson, "locationId", this.locationId)
        JsonUtil.putBoolean(parentJson, "showControls", this.showControls)
    }

    override fun toString(): String = "id=" + this.infoId + ", providerId=" + this.providerId + ", locationId=" + this.locationId

    override fun clone(): Any {
        val clone = WidgetInfo(infoId, providerId, locationId)
        clone.scale = scale
        clone.showControls = showControls
        return clone
    }

    companion object {
        fun fromJson(obj: JsonObject?): WidgetInfo {
            // A missing id or providerId becomes -1, and a missing locationId becomes "#home".
            val id = JsonUtil.getInt(obj, "id", -1)
            val providerId = JsonUtil.getInt(obj, "providerId", -1)
            val locationId = checkNotNull(JsonUtil.getString(obj, "locationId", "#home"))
            // The default depends on the provider: for example, providerId 3 with no key gives
            // false, and any other provider gives true.
            val showControls = JsonUtil.getBoolean(obj, "showControls", 3 != providerId)
            val result = WidgetInfo(id, providerId, locationId)
            // For a null object the result keeps id -1, providerId -1, "#home" and the
            // constructor's true.
            if (obj == null) {
                return result
            }
            result.showControls = showControls
            return result
        }
    }
}
