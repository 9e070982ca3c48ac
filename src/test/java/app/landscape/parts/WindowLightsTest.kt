package app.landscape.parts

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.landscape.sky.SkyLandscape
import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import observable.LandscapeContext
import org.junit.Assert.assertFalse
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
 * The village house's windows on an opened landscape: dark by day, lit after dark in the evening.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WindowLightsTest {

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
    fun windowsLightUpAfterDark() {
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

        // The house's art: its body and the six windows under lights_mc.
        val house = DisplayContainer().also { it.name = "house_mc" }
        house.addChild(DisplayContainer().also { it.name = "body_mc" })
        val lights = DisplayContainer().also { it.name = "lights_mc" }
        for (i in 1..6) lights.addChild(DisplayContainer().also { it.name = "window${i}_mc" })
        house.addChild(lights)
        val content = landscape.view.contentPart
        content.container.addChild(house)
        // Eight in the evening: nobody sleeps yet on any day of the week.
        momentModel.moment.setLocalRealHour(20f)
        momentModel.astro.sunMoonState.sun.elevation = 30.0
        content.add(WindowLights("house_mc"))
        assertFalse(lights.isVisible)

        momentModel.astro.sunMoonState.sun.elevation = -20.0
        momentModel.requestDelta().astro = true
        momentModel.apply()
        assertTrue(lights.isVisible)
    }
}
