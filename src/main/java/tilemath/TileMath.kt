package tilemath

import app.geo.LatLngBounds2
import app.geo.YoLatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/**
 * Web Mercator tile geometry: tile x, y at a zoom cover a square of the map 2^zoom tiles wide.
 */
object TileMath {
    /** The geographic bounds of a tile. */
    @JvmStatic
    fun create(x: Int, y: Int, zoom: Int): LatLngBounds2 {
        val n = (1 shl zoom).toDouble()
        return LatLngBounds2(YoLatLng(latitude(y + 1, n), longitude(x, n)), YoLatLng(latitude(y, n), longitude(x + 1, n)))
    }

    private fun longitude(x: Int, n: Double): Double = x / n * 360.0 - 180.0

    private fun latitude(y: Int, n: Double): Double {
        val m = PI * (1 - 2 * y / n)
        return Math.toDegrees(atan((exp(m) - exp(-m)) / 2))
    }
}
