/*
 * Opens a landscape through LandscapeHarness for each test. The first test builds a WaterLayer
 * through WaterTask, renders it once, and polls its touch ripples. The second runs GeometricWaves
 * alone under BlendGpu to check the blend state of its one draw.
 */
package app.belneto

import android.app.Application
import app.gl.FrameBuffer
import app.gl.Mat4
import app.gl.WindOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.PointF2
import water.WaterTask
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/**
 * The water layer on an opened landscape: made ready by its task, drawn on the stand-in GPU, and
 * stirred by a touch, which its ripples report to the ripple pass once; its wave pass draws unblended.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WaterLayerTest {

    @Test
    fun touchedWaterReportsTheTouchOnce() {
        val harness = LandscapeHarness()
        val renderer = harness.renderer
        val landscape = harness.open()

        val view = landscape.view
        val waterTask = WaterTask(WaterLayer(view))
        harness.run(waterTask)
        val water = checkNotNull(waterTask.layer)
        // The layer is given the view's size and made interactive before it joins the container
        // and the frame renders.
        water.setSize(view.width, view.height)
        water.interactiveEnabled = true
        view.contentPart.container.addChild(water)
        renderer.renderFrame()
        assertTrue(water.isInitialized())

        val ripples = water.touchRipples
        val id = ripples.addPoint()
        ripples.movePoint(water, PointF2(.5f, .9f), id)
        // The first poll after movePoint returns the touched point, whose xy differs from that of
        // Mat4(-100f).
        assertNotEquals(Mat4(-100f).xy(), ripples.pollPoint().xy())
        // A second poll returns Mat4(-100f), so the single touch is given out only once.
        assertEquals(Mat4(-100f), ripples.pollPoint())

        waterTask.cancel()
        water.dispose()
    }

    @Test
    @Config(shadows = [BlendGpu::class])
    fun wavePassDrawsWithoutBlending() {
        val renderer = LandscapeHarness().renderer
        val waves = GeometricWaves()
        waves.init(renderer, FrameBuffer(renderer, 256, 256))
        waves.loadShader(emptySet())
        // The list is static and may already hold draws from init or loadShader, so only render's
        // draws are counted; listOf(false) means exactly one draw, with blending off.
        BlendGpu.draws.clear()
        waves.render(FloatArray(4), 0f, WindOffset())
        assertEquals(listOf(false), BlendGpu.draws)
    }
}
