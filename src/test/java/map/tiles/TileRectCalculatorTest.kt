/*
 * Checks the pixel rect that TileRectCalculator gives for a map tile under a linear test
 * projection, inset 64 px from each tile edge.
 */
package map.tiles

import app.geo.ScreenPoint
import app.geo.ScreenProjection
import app.geo.YoLatLng
import app.tiles.TileParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TileRectCalculatorTest {
    /** Plate carrée on a 3600 x 1800 px screen: 10 px a degree, north-west corner at 0, 0. */
    private val projection = object : ScreenProjection {
        // x = (longitude + 180) × 10 and y = (90 - latitude) × 10, each rounded to a whole pixel.
        override fun toScreenLocation(geo: YoLatLng) =
            ScreenPoint(Math.round((geo.longitude + 180) * 10).toInt(), Math.round((90 - geo.latitude) * 10).toInt())

        // The inverse mapping, without rounding.
        override fun fromScreenLocation(point: ScreenPoint) = YoLatLng(90 - point.y / 10.0, point.x / 10.0 - 180)
    }

    private val layer = TileParams.Layer(5, TileParams.Source("radar"))

    @Test
    fun tileRectCoversTheTileLess64PixelsEachSide() {
        // Tile 1, 0 at zoom 1 is the north-east quarter: longitude 0..180, latitude 0..85.0511.
        val rect = TileRectCalculator.computeTileRect(projection, TileParams(1, 0, 1, "radar", layer))
        // Longitude 0..180 maps to x 1800..3600, so left is 1800 + 64 = 1864 and right is 3600 -
        // 64 = 3536.
        assertEquals(1800f + 64, rect.left, 0.5f)
        // Latitude 85.0511 maps to y 49.489, rounded to 49, so top is 49 + 64 = 113. Latitude 0
        // maps to 900, so bottom is 900 - 64 = 836.
        assertEquals(Math.round((90 - 85.0511) * 10) + 64f, rect.top, 0.5f)
        assertEquals(3600f - 64, rect.right, 0.5f)
        assertEquals(900f - 64, rect.bottom, 0.5f)
    }
}
