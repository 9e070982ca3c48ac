package yo.lib.mp.gl.landscape.parts

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * The valley's clouds on an opened landscape: they drift with the frames while the landscape
 * plays, and a cloud that leaves the view on the right comes back in on the left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudsPartTest {

    @Test
    fun cloudsDriftAndComeBackInOnTheLeft() {
        val harness = LandscapeHarness()
        val context = harness.context
        val landscape = harness.open()
        val content = landscape.view.contentPart
        val clouds = DisplayContainer().also { it.name = "clouds" }
        val cloud = DisplayContainer()
        clouds.addChild(cloud)
        content.container.addChild(clouds)

        val part = CloudsPart(50f)
        part.speed = 20f
        content.add(part)
        part.setPlay(true)
        context.ticker.setEnabled(true)

        context.ticker.setDelayTime(1000)
        assertEquals(20f * part.vectorScale, cloud.x, 1e-3f)

        cloud.x = landscape.view.width.toFloat()
        context.ticker.setDelayTime(1000)
        assertEquals(0f, cloud.x, 1e-3f)

        part.setPlay(false)
        context.ticker.setDelayTime(1000)
        assertEquals(0f, cloud.x, 1e-3f)
    }
}
