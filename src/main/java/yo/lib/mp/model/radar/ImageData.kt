/*
 * Describes one radar image entry: its id, title, time data and extent.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtil

class ImageData {
    @JvmField
    var id = 0
    @JvmField
    var title: String? = null
    @JvmField
    var times: TimesData? = null
    @JvmField
    var extent: Extent? = null

    companion object {
        /**
         * Returns null when title, times or extent is absent, or when TimesData.parseJson rejects
         * times; CapabilitiesData then drops the entry. A missing id becomes 0.
         */
        fun parseJson(json: JsonElement): ImageData? {
            val id: Int = JsonUtil.getInt(json, "id", 0)
            val title: String = JsonUtil.getString(json, "title") ?: return null
            val timesObj: JsonElement = JsonUtil.getElement(json, "times") ?: return null
            val times: TimesData = TimesData.parseJson(timesObj) ?: return null
            val extentObj: JsonElement = JsonUtil.getElement(json, "extent") ?: return null
            val extent: Extent = Extent.parseJson(extentObj)
            val imageData = ImageData()
            imageData.id = id
            imageData.title = title
            imageData.times = times
            imageData.extent = extent
            return imageData
        }
    }
}
