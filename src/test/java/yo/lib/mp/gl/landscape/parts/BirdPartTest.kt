package yo.lib.mp.gl.landscape.parts

import android.app.Application
import geometry.Bird
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * Birds over an opened landscape: a flock flies by day and is gone at night.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BirdPartTest {

    @Test
    fun flockFliesByDayAndIsGoneAtNight() {
        val harness = LandscapeHarness()
        val momentModel = harness.momentModel
        val landscape = harness.open()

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
