package weather.settings

import app.util.Bundle2

/** The arguments of the stations map: where it opens and for which location. */
object DisplayBounds {
    fun createArguments(latitude: Double, longitude: Double, locationId: String): Bundle2 {
        val args = Bundle2()
        args.putDouble("extraLatitudeId", latitude)
        args.putDouble("extraLongitudeId", longitude)
        args.putString("extraLocationId", locationId)
        return args
    }
}
