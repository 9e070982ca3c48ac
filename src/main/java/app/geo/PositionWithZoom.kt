/*
 * Holds a map target position together with a zoom level.
 */
package app.geo

class PositionWithZoom(val target: YoLatLng, val zoom: Float)
