/*
 * Describes a map marker by icon resource id or bitmap, position and alpha. Equality and hash use
 * only iconResId, position and alpha, so bitmap and title never take part.
 */
package app.geo

class MarkerOptions2 {
    val iconResId: Int
    val position: YoLatLng
    private val alpha: Float
    var bitmap: Any? = null
        private set
    var title: String? = null
        private set

    constructor(iconResId: Int, position: YoLatLng, alpha: Float) {
        this.iconResId = iconResId
        this.position = position
        this.alpha = alpha
    }

    /**
     * The bitmap form stores iconResId 0, so two bitmap markers with the same position and alpha
     * compare equal whatever their bitmaps.
     */
    constructor(bitmap: Any, position: YoLatLng, alpha: Float) : this(0, position, alpha) {
        this.bitmap = bitmap
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarkerOptions2) return false

        if (iconResId != other.iconResId) return false
        if (position != other.position) return false
        // compareTo treats NaN as equal to NaN and tells 0.0f from -0.0f, which matches
        // Float.hashCode below.
        if (alpha.compareTo(other.alpha) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = iconResId
        result = 31 * result + position.hashCode()
        result = 31 * result + alpha.hashCode()
        return result
    }

    override fun toString(): String {
        return "MarkerOptions2(iconResId=$iconResId, position=$position, alpha=$alpha)"
    }

}
