/*
 * Rewrites saved landscape ids in place. Every stored location whose id passes the condition gets
 * the replacement and is applied, and so does the geo location. The collection and the location
 * manager are then applied as a whole.
 */
package app.landscape.migration

import app.common.Log2
import app.util.ThreadChecks
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeIdReplacer {
    companion object {
        /** Points every saved landscape id found in [ids] at its new id. */
        @JvmStatic
        fun remap(ids: Map<String, String>) {
            // With ids mapping "a" to "b", any location saved with "a" becomes "b". getValue
            // cannot miss, because the condition has already checked containsKey.
            LandscapeIdReplacer().replaceLandscapeIds({ ids.containsKey(it) }, { ids.getValue(it) })
        }
    }

    fun replaceLandscapeIds(condition: (id: String) -> Boolean, replace: (id: String) -> String) {
        ThreadChecks.check()
        LocationInfoCollection.map.entries.forEach { (_, item) ->
            val id = item.landscapeId
            // Locations without a landscape id, or with one the condition rejects, are left
            // untouched and not applied.
            if (id == null || !condition(id)) return@forEach
            val newId = replace(id)
            Log2.i("LandscapeIdReplacer", "replace: location landscapeId $id with $newId")
            item.landscapeId = newId
            item.apply()
        }

        // update geo location
        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val id = geoLocationInfo.landscape
        if (id != null && condition(id)) {
            val newId = replace(id)
            Log2.i("LandscapeIdReplacer", "replace: geolocation landscapeId $id with $newId")
            geoLocationInfo.landscape = newId
            geoLocationInfo.apply()
        }

        LocationInfoCollection.apply()
        locationManager.apply()
    }
}
