package location.onboarding

import android.content.pm.PackageManager
import android.widget.Button
import app.debug.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.server.StandInServer
import yo.activity.MainActivity
import yo.activity.runUntil
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * The first start on a phone with location: the onboarding explains and asks for the location permission; denied,
 * it offers the place the stand-in server finds by the address (Sydney), and "Yes" makes it the home and opens the
 * main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class LocationOnboardingHostTest {
    /**
     * The server starts when the test instance is built, and stop() shuts it down after each test.
     */
    private val server = StandInServer(0).start()

    @After
    fun stop() = server.stop()

    @Test
    fun deniedPermissionOffersTheAddressPlaceAsHome() {
        GeneralSettings.userRootDomain = server.rootDomain
        // Declares location hardware so the onboarding takes its location path.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda, so each call reads the fragment list as it stands at that moment.
        val fragments = { activity.supportFragmentManager.fragments }
        runUntil { fragments().any { it is ExplanationFragment } }
        // Clicking the explanation's button issues the permission request that the shadow records.
        fragments().first { it is ExplanationFragment }.requireView().findViewById<Button>(R.id.button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the recorded request directly, with one PERMISSION_DENIED for each requested
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        runUntil { fragments().any { it is ConfirmationFragment } }
        fragments().first { it is ConfirmationFragment }.requireView().findViewById<Button>(R.id.right_button).performClick()
        runUntil { fragments().any { it is MainFragment } }

        // The onboarding fragments must be gone, leaving only the main screen, and the fixed home
        // must be the place id the server returned.
        assertTrue(fragments().single() is MainFragment)
        assertEquals("gn:2147714", YoModel.locationManager.fixedHomeId)
    }
}
