/*
 * Each test gets a fresh harness from setUp, opens the sky landscape (or a fallback) through it,
 * and then drives the moment model, the stage and the part tree by hand. ProbePart is the shared
 * instrument: once added under the view's content part, it stores every context delta it is
 * handed, so assertions read its last entry. Changes are pushed by requesting a delta on the
 * moment model and then calling apply. Tests that need only one part or one display object build
 * it directly over the opened landscape or the harness's context.
 */
package yo.lib.mp.gl.landscape.core

import android.app.Application
import app.landscape.sky.SkyLandscape
import observable.LandscapeContext
import observable.LandscapeContextDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import precipitation.RainBox
import precipitation.SnowView
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.house.House
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.house.Room
import yo.lib.mp.model.location.moment.MomentModel

/**
 * A built-in landscape opened through its load task on the stand-in GPU, and the changes of the
 * moment model reaching its parts and its sky.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeTest {
    /**
     * These lateinit fields are set again in setUp before each test, so no test sees another
     * test's harness or model.
     */
    private lateinit var harness: LandscapeHarness
    private lateinit var momentModel: MomentModel
    private lateinit var context: LandscapeContext

    /** Records the context changes it hears while attached. */
    private class ProbePart : LandscapePart("probe") {
        /**
         * Gets one entry for each delivered change; tests clear it so that last() refers only to
         * later changes.
         */
        val deltas = ArrayList<LandscapeContextDelta>()

        /**
         * Called with each context change the part receives; one test expects it not to be called
         * while the part is hidden.
         */
        override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
            deltas.add(delta)
        }
    }

    @Before
    fun setUp() {
        harness = LandscapeHarness()
        momentModel = harness.momentModel
        context = harness.context
    }

    private fun open(id: String): Landscape = harness.open(id)

    @Test
    fun builtInLandscapeOpensAndFollowsTimeAndWeather() {
        val landscape = open("com.yowindow.sky")
        assertTrue(landscape is SkyLandscape)
        val view = landscape.view
        assertTrue(view.skyPart.isAttached)
        assertTrue(view.contentPart.isAttached)
        assertTrue(view.sky.getWidth() > 0f)

        val probe = ProbePart()
        view.contentPart.add(probe)
        assertTrue(probe.isAttached)
        val skyChanges = ArrayList<Any>()
        view.sky.onChanged.add { skyChanges.add(it) }

        // Only the weather flag is requested, yet the test expects the delivered delta to have
        // both weather and light set, and the sky to report a change once a frame is rendered.
        momentModel.requestDelta().weather = true
        momentModel.apply()
        harness.renderer.renderFrame()
        assertTrue(probe.deltas.last().weather)
        assertTrue(probe.deltas.last().light)
        assertTrue(skyChanges.isNotEmpty())

        probe.deltas.clear()
        // An astro request must arrive as a time change without the weather flag; the list was
        // cleared first, so last() is this change.
        momentModel.requestDelta().astro = true
        momentModel.apply()
        assertTrue(probe.deltas.last().time)
        assertFalse(probe.deltas.last().weather)
    }

    @Test
    fun unknownIdFallsBackToTheVillage() {
        // A factory is registered under the village id so that the fallback can build something;
        // an unknown id must end up with the village's info.
        context.factories["com.yowindow.village"] = { SkyLandscape() }
        val landscape = open("com.yowindow.nowhere")
        assertEquals("com.yowindow.village", landscape.requireInfo().id)
    }

    @Test
    fun hiddenPartsHearNothingAndDisposedPartsLeaveTheTree() {
        val landscape = open("com.yowindow.sky")
        val probe = ProbePart()
        landscape.view.contentPart.add(probe)
        val dob = probe.requireDob()
        // Hiding the part detaches it, so invalidateAll must not reach it; showing it again must
        // attach it again.
        probe.isVisible = false
        assertFalse(probe.isAttached)
        context.invalidateAll()
        assertTrue(probe.deltas.isEmpty())
        probe.isVisible = true
        assertTrue(probe.isAttached)
        // The display object was taken before dispose so its parent can still be checked; dispose
        // must remove the part from its parent's children and take the object off the tree.
        probe.dispose()
        assertFalse(landscape.view.contentPart.children.contains(probe))
        assertEquals(null, dob.parent)
    }

    @Test
    fun disposedPartReleasesTheDisplayObjectItMade() {
        val landscape = open("com.yowindow.sky")
        val probe = ProbePart()
        landscape.view.contentPart.add(probe)
        val dob = probe.requireDob()
        probe.dispose()
        assertTrue(dob.isDisposed)
    }

    @Test
    fun precipitationComesBackWhenTheLandscapeIsAttachedAgain() {
        val landscape = open("com.yowindow.sky")
        // After a detach and attach cycle, the landscape's layers must still hold a "precipBox"
        // child that is attached and not disposed.
        landscape.detach()
        landscape.attach()
        val precipBox = landscape.layers.children.firstOrNull { it.name == "precipBox" }
        assertTrue(precipBox != null && precipBox.isAttached && !precipBox.isDisposed)
    }

    @Test
    fun precipitationNeverShownTakesAWeatherChange() {
        // Both precipitation views are added while hidden, so invalidateAll runs while they are
        // not attached; showing the rain box afterwards must still put its sheet under it.
        val box = RainBox(context)
        for (it in listOf(box, SnowView(context))) {
            it.isVisible = false
            harness.renderer.stage.addChild(it)
        }
        context.invalidateAll()
        box.isVisible = true
        assertTrue(box.sheet.parent == box)
    }

    @Test
    fun houseRoomLightGoesOnWhenItGetsDark() {
        val landscape = open("com.yowindow.sky")
        val content = landscape.view.contentPart
        // A "house" container with a "body" child is placed under the content container before the
        // House part of the same name is added.
        val houseDob = DisplayContainer()
        houseDob.name = "house"
        houseDob.addChild(DisplayContainer().also { it.name = "body" })
        content.container.addChild(houseDob)
        val house = House("house", 200f)
        // A shop open all day long, so only the dark decides.
        val shop = Room(house, 2)
        shop.wakeTime = 0f
        shop.sleepTime = 24f
        // With the sun 30 degrees up when the house is added, the room's light starts off; at −20
        // degrees and an applied astro delta, it must be lit.
        momentModel.astro.sunMoonState.sun.elevation = 30.0
        content.add(house)
        assertFalse(shop.light.isLit)

        momentModel.astro.sunMoonState.sun.elevation = -20.0
        momentModel.requestDelta().astro = true
        momentModel.apply()
        assertTrue(shop.light.isLit)
    }

    @Test
    fun farActorGoesBehindANearerOne() {
        val landscape = open("com.yowindow.sky")
        val layer = DisplayContainer()
        // The near actor is at distance 400 and is already in the layer; adding the far actor at
        // depth 2000 must put it at index 0, ahead of the near one in the child list.
        val near = LandscapeActor(landscape.view, DisplayContainer()).also { it.distance = 400f }
        layer.addChild(near)
        val far = LandscapeActor(landscape.view, DisplayContainer())
        landscape.addChildByDepth(layer, far, 2000f)
        assertEquals(0, layer.children.indexOf(far))
    }
}
