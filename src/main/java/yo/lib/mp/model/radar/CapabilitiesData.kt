/*
 * Holds the list of radar image descriptions parsed from the capabilities JSON and looks one up by
 * its id.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtil

class CapabilitiesData {
    var images: List<ImageData>? = null

    /**
     * Scans the list in order and returns the first entry with a matching id; returns null when
     * images was never set or nothing matches.
     */
    fun getImageData(id: Int): ImageData? {
        val list = images ?: return null
        for (imageData in list) {
            if (imageData.id == id) {
                return imageData
            }
        }
        return null
    }

    companion object {
        const val ID_GLOBAL_PRECIP_FORECAST = 1
        const val ID_EUROPE_RADAR_AND_PRECIP_FORECAST = 5
        const val ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST = 10
        const val ID_JAPAN_RADAR_AND_EXTRAPOLATION = 20
        const val ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST = 21
        const val ID_GLOBAL_PRECIP_FORECAST_15MIN = 22
        /**
         * Returns null only when the "images" array is absent. Entries that ImageData.parseJson
         * rejects are skipped, so the list can be empty.
         */
        fun parseJson(json: JsonElement): CapabilitiesData? {
            val imagesArray: JsonArray = JsonUtil.getArray(json, "images") ?: return null
            val imagesList = ArrayList<ImageData>()
            for (jsonElement in imagesArray) {
                val imageData = ImageData.parseJson(jsonElement) ?: continue
                imagesList.add(imageData)
            }
            val capabilitiesData = CapabilitiesData()
            capabilitiesData.images = imagesList
            return capabilitiesData
        }
    }
}
