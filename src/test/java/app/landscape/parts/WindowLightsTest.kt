package app.landscape.parts

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * The village house's windows on an opened landscape: dark by day, lit after dark in the evening.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WindowLightsTest {

    @Test
    fun windowsLightUpAfterDark() {
        val harness = LandscapeHarness()
        val momentModel = harness.momentModel
        val landscape = harness.open()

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
