/*
 * Rewrites stored landscape ids after a migration. Each location whose landscape id is a key in
 * migratedIdMap, and the geolocation info, gets the mapped id and is saved with apply. The
 * location manager is invalidated and applied once at the end, and only if something changed.
 */
package app.viewitems

import app.common.Log2
import app.util.ThreadChecks
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

object LandscapeReferenceUpdater {

    fun updateLandscapeReferences(migratedIdMap: Map<String, String>) {
        Log2.info("updateLandscapeReferences()")
        ThreadChecks.assertMainThread()
        var dirty = false
        // Iterates over a cloned id list. For example, with the map {"a" to "b"}, a location using
        // "a" switches to "b", and one using "c" is left as it is.
        for (locationId in LocationInfoCollection.cloneCollectedIds()) {
            val locationInfo = LocationInfoCollection.get(locationId)
            val landScapeId = locationInfo.getLandscapeId()

            // migrate the location's landscapeId
            if (migratedIdMap.containsKey(landScapeId)) {
                locationInfo.setLandscapeId(migratedIdMap.get(landScapeId))
                Log2.info("updateLandscapeReferences: updating landscapeId=$landScapeId, locationId=$locationId")
                locationInfo.apply()
                dirty = true
            }
        }

        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val landScapeId = geoLocationInfo.landscape
        if (migratedIdMap.containsKey(landScapeId)) {
            geoLocationInfo.setLandscape(migratedIdMap.get(landScapeId))
            Log2.info("updateLandscapeReferences: updating landscapeId=$landScapeId in geolocation")
            geoLocationInfo.apply()
            dirty = true
        }

        if (dirty) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }
}
