package app.location4

import android.content.Context
import android.location.LocationManager
import androidlocation.AndroidLocationProvider

/**
 * The default location service: the platform's fused provider, which joins GPS, network and
 * sensors by itself.
 */
class LocationMonitor(context: Context) : AndroidLocationProvider(context) {
    override val providerName: String
        get() = LocationManager.FUSED_PROVIDER
}
