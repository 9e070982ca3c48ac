package yo.lib.gl.town.cafe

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
import org.junit.Assert.assertFalse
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
import rs.lib.gl.alroRel.ArmatureFactoryRegistry
import rs.lib.mp.event.EventListener
import stubs.gl.HeadlessRenderer
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.BuiltInLandscapeTask
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The street cafe in a landscape's street life: open from 9 until 1 past midnight by the place's
 * local time, and telling its visitors only when it opens or closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CafeTest {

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
    fun cafeKeepsItsHoursByTheLocalTime() {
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
        // The street life reads the place's traffic side from its info.
        LocationInfoCollection.put(LocationInfo.parseJsonString(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00"}}"""
        ))
        val location = Location(LocationManager(), "test")
        location.select("gn:2643743")
        val deadline = System.currentTimeMillis() + 10000
        while (location.info == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        val momentModel = MomentModel(location, "test")
        val context = LandscapeContext(renderer, momentModel, SoundManager("sounds"))
        context.factories["com.yowindow.sky"] = { SkyLandscape() }
        val task = BuiltInLandscapeTask(context, "com.yowindow.sky")
        run(renderer, task)
        val landscape = task.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()
        val streetLife = StreetLife("streetLife")
        // No actors: the cafe alone is under test.
        streetLife.armatureFactoryCollection = ArmatureFactoryRegistry(null)
        StreetLife.spawnMen = false
        StreetLife.spawnCars = false
        StreetLife.spawnCreatures = false
        try {
            landscape.view.contentPart.add(streetLife)
        } finally {
            StreetLife.spawnMen = true
            StreetLife.spawnCars = true
            StreetLife.spawnCreatures = true
        }

        fun setHour(hour: Float) {
            momentModel.moment.setLocalRealHour(hour)
            momentModel.requestDelta().moment = true
            momentModel.apply()
        }
        setHour(12f)
        val cafe = Cafe(streetLife)
        assertTrue(cafe.isOpen)
        var changes = 0
        cafe.onOpenChange.add(object : EventListener<Any> {
            override fun onEvent(value: Any?) {
                changes++
            }
        })

        setHour(0.5f)
        assertTrue(cafe.isOpen)
        setHour(3f)
        assertFalse(cafe.isOpen)
        setHour(8f)
        assertFalse(cafe.isOpen)
        assertEquals(1, changes)
        setHour(9.5f)
        assertTrue(cafe.isOpen)
        assertEquals(2, changes)
    }
}
