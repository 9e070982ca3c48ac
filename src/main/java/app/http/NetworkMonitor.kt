/*
 * Reports whether the device has a usable network and signals when networks appear or disappear.
 * First use of the object runs init, which registers a ConnectivityManager callback for cellular,
 * Wi-Fi, VPN and Ethernet transports. The callback's events are posted to the app thread and
 * dispatched on networkEvents. isConnected is a separate, on-demand check, so listeners learn only
 * that something changed and must query it themselves.
 */
package app.http

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import app.common.App
import app.common.AppContext
import app.common.Log2
import app.diagnostics.CrashReporter
import rs.lib.mp.event.Signal

object NetworkMonitor {
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                networkEvents.dispatch()
            }
        }
    }
    /**
     * Declared above the init block, so it exists before the callback is registered; events carry
     * no payload.
     */
    val networkEvents: Signal<Any> = Signal()

    @SuppressLint("MissingPermission")
    private fun registerCallback() {
        val connMgr = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = ConnectivityCallback()
        val builder = NetworkRequest.Builder()
        builder
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // Without the needed permission, registration is skipped with a warning and no callback
        // events arrive.
        try {
            connMgr.registerNetworkCallback(builder.build(), networkCallback)
        } catch (e: SecurityException) {
            Log2.warn("registerNetworkCallback() failed. Security Exception, $e")
        }
    }

    @SuppressLint("MissingPermission")
    fun isConnected(): Boolean {
        val connMgr = AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 29 and above read the active network's capabilities; older versions fall through to
        // the NetworkInfo check below.
        if (Build.VERSION.SDK_INT >= 29) {
            val activeNetwork: NetworkCapabilities? = try {
                connMgr.getNetworkCapabilities(connMgr.activeNetwork)
            } catch (e: SecurityException) {
                CrashReporter.recordException(e)
                return true
            }
            // No active network counts as disconnected, and so does one that has none of the four
            // transports.
            if (activeNetwork == null) return false
            return (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
        // On older versions a network counts only if it exists and reports itself connected; the
        // result is logged on every call.
        val activeNetwork = connMgr.activeNetworkInfo
        val isConnected = activeNetwork != null && activeNetwork.isConnected
        Log2.log("isConnected, Classic=$isConnected, activeNetwork=$activeNetwork")
        return isConnected
    }

    init {
        registerCallback()
    }

    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Gaining and losing a network fire the same event. Posting moves the dispatch from the
         * system callback thread to the app thread.
         */
        override fun onAvailable(network: Network) {
            App.threadController.post {
                networkEvents.dispatch()
            }
        }

        override fun onLost(network: Network) {
            App.threadController.post {
                networkEvents.dispatch()
            }
        }
    }
}
