package map.tiles

import android.graphics.RectF
import app.geo.YoLatLng
import app.geo.ScreenProjection
import app.tiles.TileParams
import tilemath.TileMath

/**
 * Compute screen boundaries of a tile (minus edges difference to avoid near tiles gap effect).
 */
object TileRectCalculator {
    fun computeTileRect(mapProjection: ScreenProjection, tileParams: TileParams): RectF {
        // create a tile (geographic 'square') for tile params
        val x = tileParams.x
        val y = tileParams.y
        val zoom = tileParams.zoom
        // Screen y grows downward, so north-west maps to the top-left corner and south-east to
        // bottom-right.
        val bounds = TileMath.create(x, y, zoom)

        // convert tile corners to screen points (accounting current map movement and zoom)
        val topLeft = mapProjection.toScreenLocation(YoLatLng(bounds.northeast.latitude, bounds.southwest.longitude))
        val bottomRight = mapProjection.toScreenLocation(YoLatLng(bounds.southwest.latitude, bounds.northeast.longitude))

        // use a trick to avoid near tiles gap effect:
        // reduce the size of actual tiles by 64 pixels on each side
        return RectF((topLeft.x + 64).toFloat(),
                (topLeft.y + 64).toFloat(),
                (bottomRight.x - 64).toFloat(),
                (bottomRight.y - 64).toFloat())
    }
}
