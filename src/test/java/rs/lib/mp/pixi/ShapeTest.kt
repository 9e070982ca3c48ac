/*
 * Checks how shapes reach the GPU through a headless renderer and the RecordingGpu shadow, whose
 * records compare as mode-and-count pairs. setUp creates the 800x600 surface and then empties the
 * record. Each test adds display objects to the stage, renders frames and compares the recorded
 * draws.
 */
package rs.lib.mp.pixi

import android.app.Application
import android.opengl.GLES20
import app.common.AppContext
import app.reflection.WaveSheet
import app.gl.ScreenQuad
import app.gl.Vector2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.gl.HeadlessRenderer

/**
 * GL shapes drawn in a frame through their mesh buffer (gl.Geometry): two indexed triangles each.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RecordingGpu::class])
class ShapeTest {
    /**
     * Built once per test instance. Its factory gives it a plain Stage rather than a landscape
     * one.
     */
    private val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer): Stage = Stage(renderer)
    })

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        renderer.create(800, 600)
        // Cleared after create, so each test starts from an empty draw record.
        RecordingGpu.draws.clear()
    }

    @Test
    fun circleAndRectAreDrawnAsIndexedQuads() {
        val circle = CircleShape()
        circle.radius = 10f
        val rect = RectShape()
        rect.topLeft = Vector2(0f, 0f)
        rect.bottomRight = Vector2(100f, 50f)
        renderer.stage.addChild(circle)
        renderer.stage.addChild(rect)
        // Cleared again after the children are added, so only the frame's own draws are counted.
        RecordingGpu.draws.clear()

        renderer.renderFrame()
        assertEquals(2, RecordingGpu.draws.size)
        // Six indices per shape: two triangles of three indices each, sharing the quad's four
        // corners.
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLES, 6), RecordingGpu.draws[0])
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLES, 6), RecordingGpu.draws[1])

        RecordingGpu.draws.clear()
        // ScreenQuad does not go through the mesh buffer. It sends its four vertices as one
        // triangle strip.
        ScreenQuad().drawRect(-1f, -1f, 2f, 2f)
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLE_STRIP, 4), RecordingGpu.draws.single())
    }

    @Test
    fun waveSheetBuildsItsSpritesOnTheGlThreadAndDrawsThem() {
        // The byte array holds width × height × 4 channels = 40 × 8 × 4 = 1280 bytes. The pixels
        // are uploaded before the sheet reads the texture.
        val texture = MpTexture(renderer.textureManager, 40, 8, 4, ByteArray(40 * 8 * 4), 0)
        texture.uploadPixels()
        val sheet = WaveSheet(texture)
        renderer.stage.addChild(sheet)
        // The first frame initialises the sheet and schedules the build; the next one draws it.
        renderer.renderFrame()
        // 120 indices is 20 sprites × 6 indices each. last() is checked because the final draw of
        // this frame is the sheet's.
        renderer.renderFrame()
        // (300 - 100) * 100 * 0.001 = 20 sprites of two triangles each.
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLES, 120), RecordingGpu.draws.last())
    }
}
