package yo.activity

import android.os.Looper
import app.debug.MainFragment
import gl.GlSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.server.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import yo.app.R
import java.time.Duration

/**
 * The start as a phone makes it (the README's "Start"): the launcher activity shows the main fragment with its GL
 * surface, and on the first start, with no location known, the home is the city the stand-in server places the
 * device in by its address (Sydney for this machine).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainActivityStartTest {
    private val server = StandInServer(0).start()

    @After
    fun stop() = server.stop()

    @Test
    fun firstStartShowsTheMainWindowAtTheServersHomeGuess() {
        GeneralSettings.userRootDomain = server.rootDomain
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val locationManager = YoModel.locationManager
        for (step in 0 until 200) {
            if (locationManager.ipLocationInfo != null) break
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        val fragment = activity.supportFragmentManager.fragments.single()
        assertTrue(fragment is MainFragment)
        assertTrue(fragment.requireView().findViewById<android.view.ViewGroup>(R.id.main_content).getChildAt(0) is GlSurfaceView)
        val homeId = locationManager.resolveId(LocationManager.HOME)
        assertEquals("Sydney", LocationInfoCollection.getOrNull(homeId)?.formatTitle())
    }
}
