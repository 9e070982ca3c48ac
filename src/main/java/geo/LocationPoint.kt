package geo

/**
 * A location handed to an ad request for targeting: degrees, and its accuracy in metres.
 */
class LocationPoint {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var accuracy: Float = 0f
}
