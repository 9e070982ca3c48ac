/*
 * Drives the controller with a real Robolectric activity and a recording callback. The first test
 * grants location through the shadow application beforehand, so the answer comes at once. The
 * others leave it denied, read the request the shadow activity received, and feed a result back
 * through onRequestPermissionsResult as the activity would.
 */
package permission.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import app.menu.PermissionCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A permission request from an activity: answered at once when granted, else asked of the system,
 * with the result handed to the one-shot callback and the default callbacks kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionUiControllerTest {
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Keeps every grant array in call order, so the size of results counts deliveries and each
     * entry can be compared as delivered.
     */
    private class Recorder : PermissionCallback {
        val results = ArrayList<IntArray>()

        override fun onResult(grantResults: IntArray) {
            results.add(grantResults)
        }
    }

    @Test
    fun grantedPermissionIsAnsweredWithoutAskingTheSystem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = PermissionUiController(activity)
        val callback = Recorder()

        controller.requestPermissionsWithCallback(1, location, callback)

        assertEquals(1, callback.results.size)
        assertArrayEquals(intArrayOf(PackageManager.PERMISSION_GRANTED), callback.results[0])
        // A null last request shows the activity never asked the system.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun deniedPermissionIsAskedAndTheResultGoesToTheOneShotCallbackOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = PermissionUiController(activity)
        val callback = Recorder()

        controller.requestPermissionsWithCallback(2, location, callback)
        // Nothing is delivered yet, because the system was asked instead of answering at once.
        assertEquals(0, callback.results.size)
        val request = shadowOf(activity).lastRequestedPermission
        // The system request carries the same code, which is how the later result finds its
        // callback.
        assertEquals(2, request.requestCode)
        assertArrayEquals(location, request.requestedPermissions)

        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        controller.onRequestPermissionsResult(2, location, denied)
        assertEquals(1, callback.results.size)
        assertArrayEquals(denied, callback.results[0])
        // The one-shot callback is gone, so the code may be requested again.
        controller.requestPermissionsWithCallback(2, location, callback)
    }

    @Test
    fun defaultCallbackStaysForLaterRequestsAndAnUnknownCodeFails() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = PermissionUiController(activity)
        val callback = Recorder()
        controller.registerDefaultCallback(3, callback)

        // Code 3 gets no one-shot callback, so both results below go to the default callback,
        // which stays registered after the first one is delivered.
        controller.requestPermissions(3, location)
        controller.onRequestPermissionsResult(3, location, intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.requestPermissions(3, location)
        controller.onRequestPermissionsResult(3, location, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, callback.results.size)

        // Code 4 has neither a one-shot nor a default callback, and its result throws
        // IllegalStateException; runCatching turns the throw into a value that can be compared.
        val error = runCatching { controller.onRequestPermissionsResult(4, location, intArrayOf(0)) }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, error?.javaClass)
    }
}
