/*
 * Holds the latitude, longitude and zoom bounds of one radar image area.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtil

class Extent {
    @JvmField
    var minLat = 0.0
    @JvmField
    var maxLat = 0.0
    @JvmField
    var minLon = 0.0
    @JvmField
    var maxLon = 0.0
    @JvmField
    var minZoom = 0
    @JvmField
    var maxZoom = 0

    companion object {
        /**
         * Always returns an Extent, never null. A missing minZoom or maxZoom becomes 0, and the
         * coordinates take whatever JsonUtil.getDouble yields for their keys.
         */
        fun parseJson(json: JsonElement): Extent {
            val minLat: Double = JsonUtil.getDouble(json, "minLat")
            val maxLat: Double = JsonUtil.getDouble(json, "maxLat")
            val minLon: Double = JsonUtil.getDouble(json, "minLon")
            val maxLon: Double = JsonUtil.getDouble(json, "maxLon")
            val minZoom: Int = JsonUtil.getInt(json, "minZoom", 0)
            val maxZoom: Int = JsonUtil.getInt(json, "maxZoom", 0)
            val extent = Extent()
            extent.minLat = minLat
            extent.maxLat = maxLat
            extent.minLon = minLon
            extent.maxLon = maxLon
            extent.minZoom = minZoom
            extent.maxZoom = maxZoom
            return extent
        }
    }
}
