/*
 * Maps a location to the landscape id it should show, and turns the abstract "#random" id into a
 * concrete one through a RandomLandscapeController that holds a reference back to this manager.
 * Saving is deferred: invalidate() only marks the state dirty, and apply() writes the controller's
 * JSON through a repository task only when that mark is set, so several changes end in one write.
 * The public lookups are chained: findLandscapeIdForLocationId picks an id, and resolveLandscapeId
 * then replaces "#random". Most entry points first call App.instance.checkThread().
 */
package yo.lib.mp.model

import app.common.App
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.state.Devices
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeManager {
    /**
     * Dirty flag that invalidate() sets and apply() clears; it is the only gate in front of
     * save().
     */
    private var isInvalid = false

    /**
     * The controller's JSON is the entire saved payload, and its currentId is what "#random"
     * resolves to.
     */
    var randomController: RandomLandscapeController = RandomLandscapeController(this)

    /**
     * Builds a fresh map, lets the controller fill it, serializes it and starts a write task;
     * nothing here waits for the write to finish.
     */
    private fun save() {
        val o = HashMap<String,JsonElement>()
        randomController.writeJson(o)
        val myJsonString = JsonUtil.toJsonString(JsonObject(o))
        val t = LandscapeRepository.WriteOptionsJsonTask(myJsonString)
        t.start()
    }

    fun apply() {
        if (!isInvalid) {
            return
        }
        // The flag is cleared before saving, so a second apply() with no new invalidate() in
        // between writes nothing.
        isInvalid = false
        save()
    }

    /**
     * An unknown city gives the hard-coded fallback id. A "#global" city landscape becomes the geo
     * landscape if geo location is on and that landscape is known, else the fallback. For "#home"
     * with geo on, a tablet always takes the geo landscape or the fallback. On other devices the
     * geo landscape replaces the city's own only when the city has none or is in global mode.
     * Example: phone, "#home", city landscape null, geo landscape "x" gives "x".
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        App.instance.checkThread()
        val locationManager = YoModel.locationManager
        val info = LocationInfoCollection.getOrNull(locationManager.resolveCityIdOrNull(locationId))
            ?: return "com.yowindow.village"
        val geoLandscapeId = locationManager.geoLocationInfo.landscape
        val defaultLandscapeId = info.findLandscapeId()
        val isHome = "#home" == locationId && locationManager.isGeoLocationEnabled()
        var landscapeId = defaultLandscapeId
        val isGlobalMode = "#global" == defaultLandscapeId
        if (isGlobalMode) {
            val useGeoLandscape = locationManager.isGeoLocationEnabled() && geoLandscapeId != null
            landscapeId = if (useGeoLandscape) geoLandscapeId else "com.yowindow.village"
        }
        if (isHome) {
            if (Devices.isTablet) {
                landscapeId = geoLandscapeId ?: "com.yowindow.village"
            } else {
                // Without an own landscape (or in Global Mode) the home location takes the geo landscape.
                val useGeoLandscape = (defaultLandscapeId == null || isGlobalMode) && geoLandscapeId != null
                landscapeId = if (useGeoLandscape) geoLandscapeId else landscapeId
            }
        }
        // A null default that no branch replaced ends here as the fallback id.
        return landscapeId ?: "com.yowindow.village"
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        App.instance.checkThread()
        // Only "#random" is replaced; every other id, including the fallback, passes through
        // unchanged.
        return if ("#random" == abstractLandscapeId) {
            this.randomController.currentId
        } else {
            abstractLandscapeId
        }
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        App.instance.checkThread()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        App.instance.checkThread()
        if (landscapeId == null) {
            return null
        }
        return resolveLandscapeId(landscapeId)
    }

    fun resolveSelectedLandscapeId(): String {
        // Does not call checkThread itself, but findLandscapeIdForLocationId does.
        return resolveLandscapeId(findLandscapeIdForLocationId(YoModel.locationManager.selectedId))
    }

    fun start() {
        App.instance.checkThread()
        randomController.start()
    }

    fun invalidate() {
        isInvalid = true
    }

    fun readJson() {
        // Loads only the controller's state and leaves the dirty flag as it is.
        randomController.readJson()
    }
}
