/*
 * Builds the landscape stage on a headless renderer, loads its landscape textures and a ui atlas,
 * styles each DayTile plainly, and places a ClockView for a Tokyo location on it. Loads go through
 * run(), which renders frames, so the renderer is assigned before the first load. The panel gets
 * the location's moment, a 300 × 80 size and a parent, and is validated and rendered before its
 * tiles are read.
 */
package galnorel

import stubs.gl.headlessRenderer
import android.app.Application
import android.os.Looper
import app.common.AppContext
import app.landscape.stage.LandscapeStage
import app.ui.SkinStyles
import app.ui.UiControl
import app.ui.UiFonts
import font.TextStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task
import stubs.gl.HeadlessRenderer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The forecast panel on the landscape stage makes its day tiles, today's first, as wide as the
 * panel allows, with the weather icons the stage loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClockViewTest {
    private lateinit var renderer: HeadlessRenderer

    /**
     * Starts the task and alternates idling the main looper with rendering a frame, for at most 10
     * seconds. It then fails with the task's error if the task did not succeed.
     */
    private fun run(task: Task) {
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
        }
        assertTrue("load failed: ${task.error}", task.isSuccess)
    }

    @Test
    fun panelMakesTodaysTileWithTheStagesIcons() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        renderer = headlessRenderer(landscape = true)
        val stage = LandscapeStage.stage
        run(stage.landscapeTextures.loadTask)
        // The atlas is loaded after the stage textures and handed to the stage before any styled
        // control exists.
        val ui = TextureAtlasLoadTask(renderer, "ui", 2)
        run(ui)
        stage.setAtlas(ui.atlas)
        val font = TextStyle(UiFonts.primaryFont(), 16)
        // A control routed to DayTile gets a plain ColorQuad skin and one font for small and
        // medium text; the cast fails if another control type is routed there.
        val styles = object : SkinStyles() {
            override fun defineStyles() {
                registerHandler(object : ControlHandler() {
                    override fun handle(control: UiControl) {
                        val tile = control as DayTile
                        tile.skin = ColorQuad()
                        tile.smallFontStyle = font
                        tile.mediumFontStyle = font
                    }
                }, "DayTile")
            }
        }
        styles.clear()
        stage.uiManager.applyStyles(styles)

        // Checked after both loads: the stage is expected to hold WeatherIcon.UNSUPPORTED + 1 icon
        // textures.
        assertEquals(WeatherIcon.UNSUPPORTED + 1, stage.getIconTextures().size)

        // The Tokyo info goes into the collection before select, so selecting gn:1850147 can find
        // it.
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"09:00"}}"""
        ))
        val location = Location(LocationManager(), "test")
        location.select("gn:1850147")
        // Idles once so the selection is processed before the panel reads the location.
        shadowOf(Looper.getMainLooper()).idle()
        val panel = ClockView(location)
        // the app hands the panel the location's moment (MomentPanelController.createView)
        panel.moment.assign(MomentModel(location, "test").moment)
        // The size is set before the panel joins the stage; validate then lays it out, and
        // renderFrame draws it.
        panel.setSize(300f, 80f)
        stage.addChild(panel)
        panel.validate()
        renderer.renderFrame()

        // Without a forecast the panel shows today alone, over its whole width.
        val tiles = panel.children.filterIsInstance<DayTile>()
        // One tile at the panel's full 300 × 80 means no other day was laid out.
        assertEquals(1, tiles.size)
        val today = tiles[0]
        assertTrue(today.today)
        assertTrue(today.selected)
        assertEquals(300f, today.getWidth(), 0f)
        assertEquals(80f, today.getHeight(), 0f)
    }
}
