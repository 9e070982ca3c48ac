package yo.lib.mp.gl.landscape.core

import app.landscape.sky.SkyLandscape
import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import observable.LandscapeContext
import observable.LandscapeContextDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import app.common.AppContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import stubs.gl.HeadlessRenderer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel

/**
 * A built-in landscape opened through the task factory, its parts attached, and the changes of
 * the moment model reaching the parts and the sky.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeTest {
    private lateinit var renderer: HeadlessRenderer
    private lateinit var momentModel: MomentModel
    private lateinit var context: LandscapeContext

    /**
     * Counts the context changes it hears while attached.
     */
    private class ProbePart : LandscapePart("probe") {
        val deltas = ArrayList<LandscapeContextDelta>()

        override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
            deltas.add(delta)
        }
    }

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)
        momentModel = MomentModel(Location(LocationManager(), "test"), "test")
        context = LandscapeContext(renderer, momentModel, SoundManager("sounds"))
        context.factories["com.yowindow.sky"] = { SkyLandscape() }
    }

    private fun open(id: String): Landscape {
        val task = LandscapeTaskFactory.createTask(context, id)
        assertTrue(task is BuiltInLandscapeTask)
        task.start()
        // What the tasks post runs in the renderer's next frame.
        var frames = 0
        while (!task.isFinished && frames++ < 300) renderer.renderFrame()
        assertTrue("load failed: ${task.error}", task.isSuccess)
        val landscape = task.landscape
        landscape.setSize(1080, 1920)
        renderer.stage.addChild(landscape)
        landscape.attach()
        landscape.updateLayout()
        return landscape
    }

    @Test
    fun builtInLandscapeOpensWithItsPartsAttached() {
        val landscape = open("com.yowindow.sky")
        assertTrue(landscape is SkyLandscape)
        val view = landscape.view
        assertTrue(view.isAttached)
        assertTrue(view.skyPart.isAttached)
        assertTrue(view.contentPart.isAttached)
        // The sky is drawn in the view's own container, behind the land.
        assertSame(view.skyPart.container, view.skyPart.skyView.parent)
        assertTrue(view.contentPart.dob is DisplayContainer)
        // The sky model follows the screen: the whole screen is sky in the sky landscape.
        assertTrue(view.sky.getWidth() > 0f)
    }

    @Test
    fun unknownIdFallsBackToTheDefaultLandscape() {
        context.factories["com.yowindow.village"] = { SkyLandscape() }
        val landscape = open("com.yowindow.nowhere")
        assertEquals("com.yowindow.village", landscape.requireInfo().id)
    }

    @Test
    fun timeAndWeatherChangesReachThePartsAndTheSky() {
        val landscape = open("com.yowindow.sky")
        val probe = ProbePart()
        landscape.view.contentPart.add(probe)
        assertTrue(probe.isAttached)
        val skyDeltas = ArrayList<Any>()
        landscape.view.sky.onChanged.add { skyDeltas.add(it.delta) }

        momentModel.weather.sky.clouds.value = "overcast"
        momentModel.requestDelta().weather = true
        momentModel.apply()
        renderer.renderFrame()
        renderer.renderFrame()

        val delta = probe.deltas.last()
        assertTrue(delta.weather)
        assertTrue(delta.light)
        assertTrue(skyDeltas.isNotEmpty())

        probe.deltas.clear()
        momentModel.requestDelta().astro = true
        momentModel.apply()
        assertTrue(probe.deltas.last().time)
        assertFalse(probe.deltas.last().weather)
    }

    @Test
    fun detachedPartsHearNothingAndDisposedPartsLeaveTheTree() {
        val landscape = open("com.yowindow.sky")
        val probe = ProbePart()
        landscape.view.contentPart.add(probe)
        val dob = probe.requireDob()
        probe.isVisible = false
        assertFalse(probe.isAttached)
        context.invalidateAll()
        assertTrue(probe.deltas.isEmpty())
        probe.isVisible = true
        assertTrue(probe.isAttached)
        probe.dispose()
        assertFalse(landscape.view.contentPart.children.contains(probe))
        assertEquals(null, dob.parent)
    }
}
