/*
 * Feeds LocationFix updates from the platform LocationManager into the LocationProvider base.
 * Monitoring registers one listener on the main looper for the chosen provider, asking for updates
 * at most every 60 seconds. A change of the high-accuracy request re-registers it, which switches
 * between network and GPS. A fix task answers with the provider's last known location without
 * waiting for a new one.
 */
package androidlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.location3.LocationFix
import app.location3.LocationProvider
import app.location3.LocationTask
import rs.lib.mp.RsError

/**
 * Finds the device's location through the platform LocationManager: the network provider, and GPS
 * while high accuracy is requested.
 */
open class AndroidLocationProvider(context: Context) : LocationProvider() {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listener = LocationListener { updateLastFix(LocationFix(it)) }

    /**
     * GPS while high accuracy is requested, else the network provider. It is read again at each
     * registration and fix.
     */
    protected open val providerName: String
        get() = if (isHighAccuracyRequested) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    /**
     * Counts as available when either provider is on, even if the one providerName picks is off.
     */
    override fun isAvailable(): Boolean =
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || manager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    override fun onDispose() {
    }

    override fun onStartMonitoring() {
        requestUpdates()
    }

    override fun onStopMonitoring() {
        manager.removeUpdates(listener)
    }

    override fun applyHighAccuracy() {
        // Re-registers only while monitoring. When not monitoring, the next start picks the new
        // provider.
        if (monitoring) {
            manager.removeUpdates(listener)
            requestUpdates()
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        try {
            // Asks for updates at least 60 s apart with no minimum distance. A missing permission
            // or an unknown provider is posted as an error instead of thrown.
            manager.requestLocationUpdates(providerName, 60_000L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            postError(RsError("location", e.message))
        } catch (e: IllegalArgumentException) {
            postError(RsError("location", e.message))
        }
    }

    override fun newFixTask(): LocationTask = FixTask()

    private inner class FixTask : LocationTask() {
        private var fix: LocationFix? = null

        override val result: LocationFix?
            get() = fix

        @SuppressLint("MissingPermission")
        override fun doStart() {
            try {
                manager.getLastKnownLocation(providerName)?.let { fix = LocationFix(it) }
            } catch (e: SecurityException) {
                errorFinish(RsError("location", e.message))
                return
            } catch (e: IllegalArgumentException) {
            }
            done()
        }
    }
}
