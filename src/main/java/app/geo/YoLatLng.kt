package app.geo

/**
 * A point on the map in degrees.
 */
class YoLatLng(val latitude: Double, val longitude: Double)
