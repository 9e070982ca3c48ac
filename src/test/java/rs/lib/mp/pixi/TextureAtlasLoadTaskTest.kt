/*
 * Runs TextureAtlasLoadTask through the headless renderer's runTask loop. It checks the loaded ui
 * atlas and the glyph-slot packing that uses it. It also checks the error path for a missing asset
 * and cancellation when the renderer is already disposed.
 */
package rs.lib.mp.pixi

import stubs.gl.runTask
import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.gl.HeadlessRenderer

/**
 * The ui atlas loads from its asset files (ui.png and ui.bin) into a texture and named regions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextureAtlasLoadTaskTest {
    private lateinit var renderer: HeadlessRenderer

    @Before
    fun setUp() {
        AppContext.application = RuntimeEnvironment.getApplication()
        renderer = headlessRenderer()
    }

    @Test
    fun loadsTheUiAtlasFromAssets() {
        val task = TextureAtlasLoadTask(renderer, "ui", 2)
        // runTask stops after 10 s whether or not the task ended, so the isSuccess check is what
        // catches a load that never finished.
        renderer.runTask(task)
        assertTrue(task.isSuccess)
        val atlas = task.atlas
        assertEquals(256, atlas.texture.width)
        assertEquals(256, atlas.texture.height)
        val frame = checkNotNull(atlas.getRegionFrame("reserved"))
        // The reserved region spans y 64 to 256 (64 + 192), the bottom three quarters of the
        // 256-high texture.
        assertEquals(64f, frame.top, 0f)
        assertEquals(192f, frame.height, 0f)
        val sprite = atlas.getSprite("reserved")
        assertEquals(256f, sprite.width, 0f)
        // getSprite is used for a known name. createSprite answers null for a name the atlas
        // lacks.
        assertNull(atlas.createSprite("missing"))

        // The stage's font atlas packs glyphs below the reserved region's top.
        renderer.stage.setAtlas(atlas)
        // A 10x12 glyph slot lands at x 0 and y 66, which is beyond the reserved top of 64 checked
        // above.
        val slot = renderer.stage.textureCache.allocateSlot(Point2(10f, 12f))
        assertEquals(0f, slot.x, 0f)
        assertEquals(66f, slot.y, 0f)
        // Allocating a slot leaves the reserved region still findable by name.
        assertNotNull(atlas.findRegion("reserved"))
    }

    @Test
    fun missingAtlasFinishesWithAnError() {
        // A path with no asset must still finish, with error set, so that runTask's loop ends
        // before its timeout.
        val task = TextureAtlasLoadTask(renderer, "no/such", 2)
        renderer.runTask(task)
        assertTrue(task.isFinished)
        assertNotNull(task.error)
    }

    @Test
    fun aTaskCancelledForADisposedRendererDisposes() {
        // Disposing first makes start() cancel the task rather than load. dispose() must then
        // still work on the cancelled task.
        renderer.dispose()
        val task = TextureAtlasLoadTask(renderer, "ui", 2)
        task.start()
        assertTrue(task.isCancelled)
        task.dispose()
        assertTrue(task.isDisposed)
    }
}
