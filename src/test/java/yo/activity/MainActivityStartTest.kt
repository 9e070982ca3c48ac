package yo.activity

import android.os.Looper
import app.debug.MainFragment
import font.TextField
import gl.GlSurfaceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import stubs.server.StandInServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil
import java.time.Duration

/**
 * The start as a phone makes it (the README's "Start"): the launcher activity shows the main fragment with its GL
 * surface, and on the first start, with no location known, the home is the city the stand-in server places the
 * device in by its address (Sydney for this machine). The start loads the model into its static holders: the test
 * runs in a sandbox of its own (an instrumentation of its own), so other tests find them unloaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["yo.activity"])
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

/**
 * The main screen over the landscape: the HUD (drawn by the GL display tree) names the home the stand-in server placed
 * the device in and shows its temperature from the server's weather. A class of its own: each start needs a fresh process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenHudTest {
    private val server = StandInServer(0).start()

    @After
    fun stop() = server.stop()

    /** The texts of the text fields under [dob], depth first. */
    private fun texts(dob: DisplayObject): List<String> =
        if (dob is TextField) listOf(dob.getText())
        else (dob as? DisplayContainer)?.children?.toList()?.flatMap { texts(it) } ?: emptyList()

    @Test
    fun theHudShowsTheHomeAndItsTemperatureFromTheServer() {
        GeneralSettings.userRootDomain = server.rootDomain
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val fragment by lazy { activity.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment }
        var title = emptyList<String>()
        var temperature = ""
        val moment = { fragment.win.landscapeView.locationHolder.momentModel }
        for (step in 0 until 400) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val screen = runCatching { fragment.win.landscapeView.screen }.getOrNull() ?: continue
            title = runCatching { texts(screen) }.getOrDefault(title)
            if (!moment().weather.have) continue
            temperature = runCatching { screen.inspectorFolderController.temperatureIndicator.text.getText() }.getOrDefault("")
            if ("Sydney" in title && temperature == WeatherUtil.formatTemperature(moment().weather, false, false)) break
        }
        assertTrue(title.toString(), "Sydney" in title)
        assertTrue(temperature, temperature.any { it.isDigit() })
        assertEquals(WeatherUtil.formatTemperature(moment().weather, false, false), temperature)
    }
}
