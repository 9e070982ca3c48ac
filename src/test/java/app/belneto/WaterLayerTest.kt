package app.belneto

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.gl.Mat4
import app.landscape.sky.SkyLandscape
import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import observable.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllerRegistry
import stubs.gl.HeadlessRenderer
import water.WaterTask
import yo.lib.mp.gl.landscape.core.BuiltInLandscapeTask
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The water layer on an opened landscape: made ready by its task, drawn on the stand-in GPU, and
 * stirred by a touch, which its ripples report to the ripple pass once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WaterLayerTest {

    private fun run(renderer: HeadlessRenderer, task: Task) {
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
        }
        assertTrue("load failed: ${task.error}", task.isSuccess)
    }

    @Test
    fun touchedWaterReportsTheTouchOnce() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.mainThreadController = controller
        ThreadControllerRegistry.registerController(controller, Thread.currentThread())
        App.glThreadController = controller
        NativeLandscapeInfos.load()
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)
        run(renderer, LandscapeStage.stage.landscapeTextures.loadTask)
        val momentModel = MomentModel(Location(LocationManager(), "test"), "test")
        val context = LandscapeContext(renderer, momentModel, SoundManager("sounds"))
        context.factories["com.yowindow.sky"] = { SkyLandscape() }
        val open = BuiltInLandscapeTask(context, "com.yowindow.sky")
        run(renderer, open)
        val landscape = open.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()
        landscape.updateLayout()

        val view = landscape.view
        val waterTask = WaterTask(WaterLayer(view))
        run(renderer, waterTask)
        val water = checkNotNull(waterTask.layer)
        water.setSize(view.width, view.height)
        water.interactiveEnabled = true
        view.contentPart.container.addChild(water)
        renderer.renderFrame()
        assertTrue(water.isInitialized())

        val ripples = water.touchRipples
        val id = ripples.addPoint()
        ripples.movePoint(water, PointF2(.5f, .9f), id)
        assertNotEquals(Mat4(-100f).xy(), ripples.pollPoint().xy())
        assertEquals(Mat4(-100f), ripples.pollPoint())

        waterTask.cancel()
        water.dispose()
    }
}
