/*
 * Wraps an Android Location in read-only properties that read through to the wrapped object on
 * every access.
 */
package app.location3

import android.location.Location

class LocationFix(val native: Location) {
    val altitude: Double
        get() = native.altitude

    val latitude: Double
        get() = native.latitude

    val longitude: Double
        get() = native.longitude

    val time: Long
        get() = native.time

    val accuracy: Float
        get() = native.accuracy
}
