/*
 * Routes runtime permission requests through a fragment or an activity and delivers each grant
 * result to a callback keyed by request code. A request first checks every permission locally; if
 * all are granted, the callback runs at once. Otherwise a one-shot callback is stored, unless a
 * default exists for the code, and the system request goes through the host.
 * onRequestPermissionsResult, which the host must forward, logs a location analytics event and
 * then prefers the one-shot callback over the default.
 */
package permission.ui

import androidx.core.content.ContextCompat
import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseArray
import androidx.fragment.app.Fragment
import app.diagnostics.Analytics2
import app.log.Logger
import app.menu.PermissionCallback
import app.support.ArrayFormatter

open class PermissionUiController {

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    constructor(activity: Activity) {
        this.activity = activity
    }

    /**
     * Defaults persist across requests, while entries in callbacks are one-shot and are removed
     * when their result arrives.
     */
    private val defaultCallbacks = SparseArray<PermissionCallback>()
    private val callbacks = SparseArray<PermissionCallback>()

    private var activity: Activity? = null

    private var fragment: Fragment? = null

    fun reset() {
        activity = null
        fragment = null
        callbacks.clear()
        defaultCallbacks.clear()
    }

    /**
     * Throws IllegalStateException when neither host is set, as after reset, or when the fragment
     * is not attached.
     */
    fun getActivity(): Activity {
        return activity ?: checkNotNull(fragment?.requireActivity())
    }

    fun hasDefaultCallback(requestCode: Int): Boolean = defaultCallbacks[requestCode] != null

    fun hasCallback(requestCode: Int): Boolean = callbacks[requestCode] != null

    private fun registerCallback(requestCode: Int, callback: PermissionCallback) {
        // Only one pending one-shot callback is allowed per code, so a second request before the
        // result arrives throws.
        if (hasCallback(requestCode)) throw IllegalStateException("Permission is already being requested on this code, requestCode=$requestCode")
        callbacks.put(requestCode, callback)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.logFormat(TAG, "onRequestPermissionsResult: code=%d", requestCode)
        if (permissions.isNotEmpty()) {
            // ok ends true if any fine or coarse location entry was granted. With fine denied and
            // coarse granted, it goes false, then true, and the event reports allowed.
            var ok = false
            var hasPermission = false
            for ((i, permission) in permissions.withIndex()) {
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION || (permission == Manifest
                        .permission.ACCESS_COARSE_LOCATION)
                ) {
                    ok = if (!ok) {
                        grantResults[i] == PackageManager.PERMISSION_GRANTED
                    } else {
                        true
                    }
                    hasPermission = true
                }
            }
            if (hasPermission) {
                Analytics2.logEvent(if (ok) "geo_location_access_allowed" else "geo_location_access_denied", null)
            }
        }
        var callback = defaultCallbacks[requestCode]
        val associatedCallback = callbacks[requestCode]
        // A result for a code with neither kind of callback is treated as a programming error.
        if (associatedCallback == null && callback == null) throw IllegalStateException("callback not found for code, requestCode=" + requestCode)
        if (associatedCallback != null) {
            callbacks.remove(requestCode)
            callback = associatedCallback
        }
        callback.onResult(grantResults)
    }

    /**
     * Defaults must be registered before requesting on that code; a code that already holds either
     * kind of callback is rejected.
     */
    fun registerDefaultCallback(requestCode: Int, callback: PermissionCallback) {
        if (defaultCallbacks[requestCode] != null) throw IllegalArgumentException("Default callback already registered for $requestCode")
        if (callbacks[requestCode] != null) throw IllegalArgumentException("Callback already registered for $requestCode")
        defaultCallbacks.put(requestCode, callback)
    }

    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        Logger.logFormat(TAG, "requestPermissions: code=%d, perm=%s", requestCode, ArrayFormatter.format(permissions))
        val callback = defaultCallbacks[requestCode] ?: throw IllegalStateException("No default callback for request code $requestCode")
        requestPermissionsWithCallback(requestCode, permissions, callback)
    }

    @TargetApi(23)
    fun requestPermissionsWithCallback(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        Logger.logFormat(TAG, "requestPermissions: code=%d, perm=%s", requestCode, ArrayFormatter.format(permissions))
        val result = IntArray(permissions.size)
        var allGranted: Boolean
        // Before API 23, permissions are granted at install, so every entry is reported granted
        // without consulting the host.
        if (Build.VERSION.SDK_INT < 23) {
            for (i in permissions.indices) {
                result[i] = PackageManager.PERMISSION_GRANTED
            }
            callback.onResult(result)
            return
        }
        allGranted = true
        var i = 0
        while (i < permissions.size) {
            result[i] = ContextCompat.checkSelfPermission(getActivity(), permissions[i])
            val ok = result[i] == PackageManager.PERMISSION_GRANTED
            // Once one permission is missing, allGranted stays false, though every result is still
            // filled in.
            allGranted = if (allGranted) ok else false
            i++
        }
        if (allGranted) {
            callback.onResult(result)
        } else {
            // When a default is present, the result is later delivered to the default callback,
            // not to the callback passed here.
            if (defaultCallbacks[requestCode] == null) {
                registerCallback(requestCode, callback)
            }
            // Each constructor sets only one host, so only one of these calls sends the request;
            // after reset, neither runs.
            fragment?.requestPermissions(permissions, requestCode)
            activity?.requestPermissions(permissions, requestCode)
        }
    }

    companion object {
        private const val TAG = "PermissionUiController"
    }
}
