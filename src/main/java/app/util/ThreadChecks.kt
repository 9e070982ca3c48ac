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
}
