package app.landscape.buildings2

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
 * The valley's water mill on an opened landscape: its wheel turns with the wind, by the square of
 * the wind speed and in the wind's direction.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseWheelPartTest {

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
    fun wheelOnAnOpenedLandscapeTurnsWithTheWind() {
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
        val task = BuiltInLandscapeTask(context, "com.yowindow.sky")
        run(renderer, task)
        val landscape = task.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()
        landscape.updateLayout()

        // The mill's art: the wheel and the house the part finds by name.
        val mill = DisplayContainer().also { it.name = "mill" }
        val wheel = DisplayContainer().also { it.name = "wheel" }
        mill.addChild(wheel)
        mill.addChild(DisplayContainer().also { it.name = "house" })
        val content = landscape.view.contentPart
        content.container.addChild(mill)
        val part = HouseWheelPart("mill", 500f)
        content.add(part)
        assertTrue(part.isAttached)
        assertTrue(part.children.single().isAttached)

        context.ticker.setEnabled(true)
        momentModel.weather.wind.speed.value = 10f
        momentModel.requestDelta().weather = true
        momentModel.apply()
        val start = wheel.rotation
        context.ticker.setDelayTime(1000)
        // 10 m/s gives 10 * 10 degrees a second.
        assertEquals(100f * Math.PI.toFloat() / 180f, wheel.rotation - start, 1e-4f)

        momentModel.weather.wind.speed.value = -5f
        momentModel.requestDelta().weather = true
        momentModel.apply()
        val turned = wheel.rotation
        context.ticker.setDelayTime(1000)
        assertEquals(-25f * Math.PI.toFloat() / 180f, wheel.rotation - turned, 1e-4f)
    }
}
