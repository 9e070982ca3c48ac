/*
 * Function object that returns YoModel's location manager on each call; instance is a single
 * shared copy.
 */
package yo.location.ui.mp.search

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

internal class LocationManagerGetter : () -> LocationManager {
    override fun invoke() = YoModel.locationManager

    companion object {
        val instance = LocationManagerGetter()
    }
}
