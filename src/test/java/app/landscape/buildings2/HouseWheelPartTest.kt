package app.landscape.buildings2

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
 * The valley's water mill on an opened landscape: its wheel turns with the wind, by the square of
 * the wind speed and in the wind's direction.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseWheelPartTest {

    @Test
    fun wheelOnAnOpenedLandscapeTurnsWithTheWind() {
        val harness = LandscapeHarness()
        val momentModel = harness.momentModel
        val context = harness.context
        val landscape = harness.open()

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
