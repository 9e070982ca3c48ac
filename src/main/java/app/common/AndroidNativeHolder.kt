package app.common

import rs.lib.android.RsAndroidNative

/**
 * Accessor for the Android native bridge.
 */
object AndroidNativeHolder {
    /**
     * RsAndroidNative is not touched until the first getAndroidNative call; lazy initialisation is
     * synchronized.
     */
    private val impl: Lazy<RsAndroidNative> = lazy { RsAndroidNative.INSTANCE }

    fun getAndroidNative(): NativeBridges {
        return impl.value
    }
}
