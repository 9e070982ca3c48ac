package app.geo

/**
 * A rectangular bounding box using map coordinates.
 */
class LatLngBounds2(
    val southwest: YoLatLng,
    val northeast: YoLatLng
) {

    // The longitude range may wrap across the date line.
    private fun isLongitudeInRange(lon: Double): Boolean {
        // When southwest is east of northeast the box crosses the date line, so a point matches
        // either side of it.
        return if (southwest.longitude <= northeast.longitude) {
            southwest.longitude <= lon && lon <= northeast.longitude
        }
        else {
            southwest.longitude <= lon || lon <= northeast.longitude
        }
    }

    fun contains(point: YoLatLng): Boolean {
        val lat = point.latitude
        // Latitude never wraps; both edges are inclusive.
        val result = southwest.latitude <= lat && lat <= northeast.latitude
        return result && isLongitudeInRange(point.longitude)
    }

}
