/*
 * Downloads a picture path with an AppdataTextureTask on a 1080 by 1920 headless renderer in
 * landscape mode while StandInServerRule is active, then checks that the task succeeded and its
 * texture has a width. It also checks that the texture's render context, cast to the task's
 * copier, creates a task holding that same texture.
 */
package app.landscape.stage

import stubs.gl.runTask
import stubs.gl.headlessRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
        val renderer = headlessRenderer(1080, 1920, landscape = true)
        val task = AppdataTextureTask(renderer, "landscape/cover/640.jpg", 60000L)
        renderer.runTask(task)
        // The message carries task.error, so a failed download shows its reason.
        assertTrue("load failed: ${task.error}", task.isSuccess)
        val texture = task.requiredTexture
        assertTrue(texture.width > 0)
        assertEquals(texture, (texture.renderContext as AppdataTextureTask.TextureTaskCopier).create().texture)
    }
}
