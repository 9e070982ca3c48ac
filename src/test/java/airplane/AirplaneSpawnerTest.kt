package airplane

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
 * Planes spawned over an opened landscape: sized and slowed by their distance, and gone once they
 * fly out of the view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AirplaneSpawnerTest {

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
    fun farPlanesLookSmallerAndFlySlowerAndLeaveTheView() {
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
        val context = LandscapeContext(renderer, MomentModel(Location(LocationManager(), "test"), "test"), SoundManager("sounds"))
        context.factories["com.yowindow.sky"] = { SkyLandscape() }
        val task = BuiltInLandscapeTask(context, "com.yowindow.sky")
        run(renderer, task)
        val landscape = task.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()
        landscape.updateLayout()

        val spawner = AirplaneSpawner()
        landscape.view.contentPart.add(spawner)
        assertTrue(landscape.view.contentPart.specialEvent("spawnAirplane"))
        val plane = spawner.container.children.filterIsInstance<AirplaneActor>().single()
        assertTrue(plane.distance >= 400f && plane.distance <= 2500f)
        assertEquals(1000f / plane.distance * 0.5f, plane.getScale(), 1e-5f)

        // Level flight: 100 ms cover speed * 100 * 1000 / distance, the way the plane faces.
        plane.rotation = 0f
        val x = plane.worldX
        plane.tick(100)
        val sign = if (plane.direction == 2) 1f else -1f
        assertEquals(sign * plane.getSpeed() * 100f * 1000f / plane.distance, plane.worldX - x, 1e-3f)

        // Out of the view while idle, the plane is done.
        plane.tick(10_000_000)
        assertTrue(plane.isDisposed)
    }
}
