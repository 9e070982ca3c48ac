package yo.lib.gl.effects.beaconLight

import stubs.gl.headlessRenderer
import android.app.Application
import color.ColorTransformUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.TextureSprite

/**
 * The flasher on the town's emergency cars: the lamp is lit, fading with the angle, only while it
 * faces the viewer; the ray shows when it sweeps sideways and hides when it points at the viewer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BeaconLightTest {

    @Test
    fun lampLightsOnlyWhileTheRayFacesTheViewer() {
        headlessRenderer(100, 100)
        val lamp = TextureSprite(null)
        val ray = TextureSprite(null)
        val light = BeaconLight(lamp, ray)
        ColorTransformUtil.setColor(light.ctv, 0x70A6FF)

        light.setAngle(0f)
        light.tick(0)
        assertEquals(1f, lamp.colorTransform[3], 1e-4f)
        assertEquals(0x70 / 255f, lamp.colorTransform[0], 1e-4f)
        assertFalse(ray.isVisible)

        // 60 degrees off the viewer the lamp is at half strength.
        light.setAngle(60f)
        light.tick(0)
        assertEquals(0.5f, lamp.colorTransform[3], 1e-4f)

        // Sideways and beyond the lamp is dark and the ray sweeps across.
        light.setAngle(90f)
        light.tick(0)
        assertEquals(0f, lamp.colorTransform[3], 1e-4f)
        assertTrue(ray.isVisible)
    }
}
