package app.landscape.stage

import stubs.gl.runTask
import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The landscape stage loads the shared landscape textures (sky atlas, sprite trees, bitmaps) from
 * the assets in one task.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeStageTest {
    @Test
    fun sharedLandscapeTexturesLoadFromAssets() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val renderer = headlessRenderer(landscape = true)
        val stage = LandscapeStage.stage
        assertSame(renderer.stage, stage)

        val textures = stage.landscapeTextures
        val task = textures.loadTask
        renderer.runTask(task)
        assertTrue("load failed: ${task.error}", task.isSuccess)
        // The moon's sixteen phases and its back are in the sky atlas.
        assertNotNull(textures.skyAtlasTask.atlas.findRegion("moon_phase_15"))
        assertNotNull(textures.skyAtlasTask.atlas.findRegion("moon_back"))
        assertNotNull(textures.landscapeShareTask.spriteTree)
        assertTrue(textures.snowTextureTask.requiredTexture.width > 0)
    }
}
