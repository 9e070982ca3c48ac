package app.viewitems

import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.geo.GeoLocationInfo

/** The landscape the user set for the location (the info's landscapeId), in accessor form. */
fun LocationInfo.getLandscapeId(): String? = landscapeId

fun LocationInfo.setLandscapeId(id: String?) {
    landscapeId = id
}

/** The landscape the user picked for the geo-location. */
fun GeoLocationInfo.setLandscape(id: String?) {
    landscape = id
}
