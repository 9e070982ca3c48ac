package rs.lib.mp.pixi

import android.app.Application
import android.opengl.GLES20
import app.common.AppContext
import app.gl.ScreenQuad
import app.gl.Vector2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
    @Test
    fun circleAndRectAreDrawnAsIndexedQuads() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = Stage(renderer)
        })
        renderer.create(800, 600)
        val circle = CircleShape()
        circle.radius = 10f
        val rect = RectShape()
        rect.topLeft = Vector2(0f, 0f)
        rect.bottomRight = Vector2(100f, 50f)
        renderer.stage.addChild(circle)
        renderer.stage.addChild(rect)
        RecordingGpu.draws.clear()

        renderer.renderFrame()
        assertEquals(2, RecordingGpu.draws.size)
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLES, 6), RecordingGpu.draws[0])
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLES, 6), RecordingGpu.draws[1])

        RecordingGpu.draws.clear()
        ScreenQuad().drawRect(-1f, -1f, 2f, 2f)
        assertArrayEquals(intArrayOf(GLES20.GL_TRIANGLE_STRIP, 4), RecordingGpu.draws.single())
    }
}
