package maps

import android.app.Activity
import app.geo.MapController

/**
 * Makes the map view of the map screens (AppServices.mapFactory), one per activity.
 */
interface MapFactory {
    fun createMap(activity: Activity): MapController?
}
