/*
 * Adapts Google Maps markers to the app's Marker2 interface and converts between Android Point and
 * ScreenPoint. The file-level functions are exposed to Java under the class name YoGoogleMapKt.
 */
@file:JvmName("YoGoogleMapKt")

package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import app.geo.Marker2
import app.geo.ScreenPoint

private const val LOG_TAG = "YoRadar::YoGoogleMap"
private const val TILE_SIZE = 256

internal fun toIMarker(marker: Marker): Marker2 {
    // The anonymous wrapper keeps the Marker and forwards each call to it, so id and visibility
    // come from the live marker.
    return object : Marker2 {
        override fun getId(): String {
            return marker.id
        }

        fun isVisible(): Boolean {
            return marker.isVisible
        }

        override fun setVisible(visible: Boolean) {
            marker.isVisible = visible
        }

        fun showBubble() {
            marker.showInfoWindow()
        }
    }
}

internal fun ScreenPoint.toPoint(): Point {
    return Point(x, y)
}

internal fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(
        x, y
    )
}
