package yo.lib.gl.effects.beaconLight

import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.TextureSprite

/**
 * The seaside beacon's rotating ray: seen only while it sweeps across the view, hidden while it
 * points at the viewer or away, and laid out in landscape units times the vector scale.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BeaconRayTest {
    private lateinit var image: TextureSprite
    private lateinit var ray: BeaconRay

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        image = TextureSprite(null)
        ray = BeaconRay(image)
    }

    @Test
    fun rayShowsOnlyWhileSweepingAcross() {
        ray.setAngle(0f)
        assertFalse(image.isVisible)
        ray.setAngle(90f)
        assertTrue(image.isVisible)
        ray.setAngle(180f)
        assertFalse(image.isVisible)
        ray.setAngle(270f)
        assertTrue(image.isVisible)
    }

    @Test
    fun farEndFollowsTheAngleAndTheVectorScale() {
        ray.vectorScale = 2f
        ray.setAngle(90f)
        val left = checkNotNull(image.vertices).copyOf()
        ray.setAngle(270f)
        val right = checkNotNull(image.vertices)
        // Corner 1 is the far end: on the left at 90 degrees, mirrored to the right at 270.
        val farLeft = left[2]
        val farRight = right[2]
        assertTrue(farLeft < 0f)
        assertEquals(-farLeft, farRight, 0.01f)
        // The near end stands at the beacon, 24 units down, times the vector scale.
        val v = BeaconRay.getVertexPositions(90f, 400f, 5f, 70f)
        assertEquals((v[0]) * 2f, farLeft, 0.01f)
        assertEquals((v[3] + 24f) * 2f, left[1], 0.01f)
    }
}
