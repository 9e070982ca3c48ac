/*
 * The one test opens a landscape through a fresh harness, forces the season to winter, adds a
 * SnowmanPart and watches its container for a child named "Snowman". Each temperature change is
 * pushed as a weather apply followed by a weather delta applied on the moment model.
 */
package yo.lib.mp.gl.landscape.parts

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * The snowman on an opened landscape: built in winter once it freezes, gone when it thaws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SnowmanPartTest {

    @Test
    fun snowmanStandsInFrostyWinter() {
        val harness = LandscapeHarness()
        val momentModel = harness.momentModel
        val landscape = harness.open()

        // The season is forced before the part is added; there is no frost reading yet, so no
        // snowman may be present.
        momentModel.day.debugSeasonId = "winter"
        val part = SnowmanPart("snowman")
        landscape.view.contentPart.add(part)
        val container = part.requireDob() as DisplayContainer
        assertEquals(null, container.getChildByNameOrNull("Snowman"))

        momentModel.weather.temperature.value = -5f
        momentModel.weather.apply()
        momentModel.requestDelta().weather = true
        momentModel.apply()
        // The snowman may appear only after some looper runs and frames, so the test loops up to
        // the harness's limit; the thaw further down is expected to remove it at once, with no
        // loop.
        harness.loop { container.getChildByNameOrNull("Snowman") != null }
        assertTrue(container.getChildByNameOrNull("Snowman") != null)

        momentModel.weather.temperature.value = 5f
        momentModel.weather.apply()
        momentModel.requestDelta().weather = true
        momentModel.apply()
        assertEquals(null, container.getChildByNameOrNull("Snowman"))
    }
}
