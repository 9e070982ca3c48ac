package geo

/** A point on the Earth, in degrees. */
data class EarthPosition(val latitude: Double, val longitude: Double) {
    constructor(latitude: Float, longitude: Float) : this(latitude.toDouble(), longitude.toDouble())
}
