package app.util

import android.os.Looper

/**
 * Asserts that the caller runs on the Android main thread; otherwise throws
 * IllegalStateException.
 */
object ThreadChecks {

    @JvmStatic
    fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Not the main thread: " + Thread.currentThread())
        }
    }

    @JvmStatic
    fun check() = checkMainThread()

    @JvmStatic
    fun ensureMainThread() = checkMainThread()

    @JvmStatic
    fun assertMainThread() = checkMainThread()

    @JvmStatic
    fun checkThread() = checkMainThread()

    @JvmStatic
    fun assertThread() = checkMainThread()

    /**
     * Throws IllegalStateException when called on the Android main thread.
     */
    @JvmStatic
    fun checkWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("Not a worker thread: " + Thread.currentThread())
        }
    }

    @JvmStatic
    fun assertNotMain() = checkWorkerThread()

    @JvmStatic
    fun assertBackgroundThread() = checkWorkerThread()

    @JvmStatic
    fun assertWorkerThread() = checkWorkerThread()

    @JvmStatic
    fun assertUiThread() = checkMainThread()

    /**
     * The distance in metres between two points on the Earth given in degrees, along its surface.
     */
    @JvmStatic
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    private const val EARTH_RADIUS_M = 6371000.0
}
