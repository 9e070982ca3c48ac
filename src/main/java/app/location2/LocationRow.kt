/*
 * Holds a row's label and text, which are filled only from a non-null location id.
 */
package app.location2

import app.locale.Localizer
import yo.lib.mp.model.location.LocationId

class LocationRow {
    lateinit var label: String
    lateinit var text: String
    var isLocationSet = false
        private set

    /**
     * On null only isLocationSet becomes false; label and text keep earlier values, and reading
     * them throws if they were never set.
     */
    fun setLocationId(locationId: String?) {
        isLocationSet = locationId != null
        if (locationId != null) {
            label = Localizer.translate("Location ID")
            text = LocationId.stripGn(locationId)
        }
    }
}
