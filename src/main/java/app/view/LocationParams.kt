package app.view

import app.diagnostics.CrashReporter
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

class LocationParams {
    var locationId: String? = null
    @JvmField var isFixed = false
    @JvmField var isCustom = false
    @JvmField var isEditable = false
    @JvmField var isSelected = false
    @JvmField var isSaved = false
    @JvmField var isHidden = false
    @JvmField var sourceName: String? = null
    @JvmField var resolvedLocationId: String? = null
    @JvmField var displayName: String? = null
    @JvmField var isLoaded = false
    @JvmField var selectedLandscapeId: String? = null
    @JvmField var scrollToLandscapeId: String? = null
    @JvmField var scrollToMiddle = false
    @JvmField var requestedLocationId: String? = null
    @JvmField var isGeoLocation = false
    @JvmField var isNewGeoLocation = false
    @JvmField var isEmbedded = false
    @JvmField var isDiscovery = false
    @JvmField var isCameraAvailable = true
    @JvmField var isGalleryAvailable = true
    @JvmField var isSelectionMode = false
    @JvmField var smoothScroll = false
    @JvmField var hideMore = false

    @JvmField var landscapeComment: LandscapeComment? = null

    /**
     * Resolved once on first access and cached; later changes to resolvedLocationId do not update
     * locationInfo.
     */
    private val locationInfoLazy = lazy { this.resolveLocationInfo() }

    val locationInfo: LocationInfo
        get() = locationInfoLazy.value

    /**
     * Compares resolved infos, so two params with different ids that map to the same city count as
     * unchanged.
     */
    fun isChangedFrom(params: LocationParams): Boolean {
        return locationInfo.id != params.locationInfo.id || isSelected != params.isSelected
    }

    // falls back to the selected location when no id is set; the city location is preferred
    private fun resolveLocationInfo(): LocationInfo {

        // Recorded before resolving so a crash report from the throw below carries the ids
        // involved.
        CrashReporter.setStringKey("this.resolvedLocationId", resolvedLocationId)

        val info = if(resolvedLocationId == null) {
            var locationManager = YoModel.locationManager
            val selectedId = locationManager.selectedId

            // Without an explicit id, the selected id is passed through the location manager's
            // resolveId before lookup.
            val locationId = locationManager.resolveId(selectedId)

            CrashReporter.setStringKey("selectedLocationId", selectedId)
            CrashReporter.setStringKey("resolvedLocationId", locationId)
            LocationInfoCollection.getOrNull(locationId)
        } else {
            LocationInfoCollection.getOrNull(resolvedLocationId!!)
        }
        // Throws rather than returning null, so reading locationInfo fails whenever the id is
        // unknown to LocationInfoCollection.
        if (info == null) {
            throw IllegalStateException("LocationInfo is null")
        }

        val cityId = info.serverInfo.cityId
        if (cityId != null) {
            // Uses get, not getOrNull, so a city id missing from the collection is not turned into
            // the exception above.
            return LocationInfoCollection.get(cityId)
        }
        return info
    }

    companion object {
    }

}
