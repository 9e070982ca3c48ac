/*
 * Describes the visible map area as a bounding box plus its four corner points, with value
 * equality over all five.
 */
package app.geo

class VisibleRegion2(
    val bounds: LatLngBounds2,
    private val farRight: YoLatLng,
    private val nearRight: YoLatLng,
    private val nearLeft: YoLatLng,
    private val farLeft: YoLatLng
) {

    /**
     * Returns the same object as bounds.
     */
    val latLngBounds: LatLngBounds2
        get() = bounds

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VisibleRegion2) return false

        // LatLngBounds2 defines no equals, so bounds match only when both regions hold the very
        // same bounds instance.
        if (bounds != other.bounds) return false
        if (farRight != other.farRight) return false
        if (nearRight != other.nearRight) return false
        if (nearLeft != other.nearLeft) return false
        if (farLeft != other.farLeft) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + farRight.hashCode()
        result = 31 * result + nearRight.hashCode()
        result = 31 * result + nearLeft.hashCode()
        result = 31 * result + farLeft.hashCode()
        return result
    }

    override fun toString(): String {
        return "VisibleRegion2(bounds=$bounds, farRight=$farRight, nearRight=$nearRight, nearLeft=$nearLeft, farLeft=$farLeft)"
    }

}
