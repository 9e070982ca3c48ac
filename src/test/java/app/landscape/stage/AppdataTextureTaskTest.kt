package app.landscape.stage

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import stubs.gl.HeadlessRenderer
import stubs.server.StandInServerRule

/**
 * A picture of the appdata server downloaded and loaded into a texture.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppdataTextureTaskTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun appdataPictureIsDownloadedIntoATexture() {
        val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer): Stage = LandscapeStage(renderer)
        })
        renderer.create(1080, 1920)
        val task = AppdataTextureTask(renderer, "landscape/cover/640.jpg", 60000L)
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
            Thread.sleep(5)
        }
        assertTrue("load failed: ${task.error}", task.isSuccess)
        val texture = task.requiredTexture
        assertTrue(texture.width > 0)
        assertEquals(texture, (texture.renderContext as AppdataTextureTask.TextureTaskCopier).create().texture)
    }
}
