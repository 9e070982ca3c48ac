package yo.lib.mp.gl.landscape.parts

import android.app.Application
import android.os.Handler
import android.os.Looper
import app.common.App
import app.common.AppContext
import app.landscape.sky.SkyLandscape
import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import geometry.Bird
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
 * Birds over an opened landscape: a flock flies by day and is gone at night.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BirdPartTest {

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
    fun flockFliesByDayAndIsGoneAtNight() {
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

        momentModel.astro.sunMoonState.sun.elevation = 30.0
        val part = BirdPart(600f, "birds", null)
        part.vectorHeight = 100f
        landscape.view.contentPart.add(part)
        val flock = (part.requireDob() as DisplayContainer).children.filterIsInstance<Bird>().single()
        // Without a weather reading the flock has 4 to 7 birds, now and then 12.
        assertTrue(flock.children.size in 4..12)

        momentModel.astro.sunMoonState.sun.elevation = -20.0
        momentModel.requestDelta().astro = true
        momentModel.apply()
        assertEquals(0, (part.requireDob() as DisplayContainer).children.filterIsInstance<Bird>().size)
    }
}
