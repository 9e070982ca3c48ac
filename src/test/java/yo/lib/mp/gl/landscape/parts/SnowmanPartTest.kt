package yo.lib.mp.gl.landscape.parts

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.landscape.sky.SkyLandscape
import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import observable.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.gl.HeadlessRenderer
import yo.lib.mp.gl.landscape.core.BuiltInLandscapeTask
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The snowman on an opened landscape: built in winter once it freezes, gone when it thaws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SnowmanPartTest {
    private lateinit var renderer: HeadlessRenderer

    private fun loop(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
        }
    }

    private fun run(task: Task) {
        task.start()
        loop { task.isFinished }
        assertTrue("load failed: ${task.error}", task.isSuccess)
    }

    @Test
    fun snowmanStandsInFrostyWinter() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        NativeLandscapeInfos.load()
        renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)
        run(LandscapeStage.stage.landscapeTextures.loadTask)
        val momentModel = MomentModel(Location(LocationManager(), "test"), "test")
        val context = LandscapeContext(renderer, momentModel, SoundManager("sounds"))
        context.factories["com.yowindow.sky"] = { SkyLandscape() }
        val task = BuiltInLandscapeTask(context, "com.yowindow.sky")
        run(task)
        val landscape = task.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()

        momentModel.day.debugSeasonId = "winter"
        val part = SnowmanPart("snowman")
        landscape.view.contentPart.add(part)
        val container = part.requireDob() as DisplayContainer
        assertEquals(null, container.getChildByNameOrNull("Snowman"))

        momentModel.weather.temperature.value = -5f
        momentModel.weather.apply()
        momentModel.requestDelta().weather = true
        momentModel.apply()
        loop { container.getChildByNameOrNull("Snowman") != null }
        assertTrue(container.getChildByNameOrNull("Snowman") != null)

        momentModel.weather.temperature.value = 5f
        momentModel.weather.apply()
        momentModel.requestDelta().weather = true
        momentModel.apply()
        assertEquals(null, container.getChildByNameOrNull("Snowman"))
    }
}
