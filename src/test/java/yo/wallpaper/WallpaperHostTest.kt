package yo.wallpaper

import app.weather.panels.WeatherPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import stubs.server.StandInServerRule
import yo.activity.hudTexts
import yo.host.HostStart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherUtil
import yo.wallpaper2.WallpaperOptions

/**
 * The live wallpaper as the system runs it: the service makes an engine, which gets its surface, shows, opens the
 * home's landscape on its own GL thread and lays it out there frame by frame; with "Show weather" on, its weather
 * panel shows the home's weather, its air temperature too.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperHostTest {
    @get:Rule
    val rule = StandInServerRule()

    private fun panel(dob: DisplayObject?): WeatherPanel? =
        dob as? WeatherPanel ?: (dob as? DisplayContainer)?.children?.toList()?.firstNotNullOfOrNull { panel(it) }

    @Test
    fun theEngineOpensTheHomeLandscapeWithItsWeather() {
        HostStart.loadHost()
        WallpaperOptions.inspector.isVisible = true
        val engine = WallpaperStart.start()
        val landscape = engine.view.screen.getLandscape()
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape.info?.id)
        HostStart.waitFor { landscape.isAttached }

        val shown = { runCatching { panel(engine.view.screen) }.getOrNull()?.takeIf { it.isVisible && it.momentModel.weather.have } }
        HostStart.waitFor(20000) { shown()?.let { WeatherUtil.formatFeelsLike(it.momentModel.weather) in hudTexts(it) } == true }
        // the air temperature from the server, beside the feels-like one (which may read the same)
        val weather = shown()!!.momentModel.weather
        assertTrue(hudTexts(shown()!!).toString(), WeatherUtil.formatTemperature(weather, true, false) in hudTexts(shown()!!) - WeatherUtil.formatFeelsLike(weather))
        assertTrue(hudTexts(shown()!!).toString(), "London" in hudTexts(shown()!!))
    }
}
