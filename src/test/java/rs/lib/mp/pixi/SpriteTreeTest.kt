package rs.lib.mp.pixi

import stubs.gl.runTask
import stubs.gl.headlessRenderer
import android.app.Application
import app.common.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.gl.HeadlessRenderer
import java.io.File

/**
 * A sprite tree read from its two files (spritetree/tree.png and tree.bin, a FlatBuffers node tree)
 * builds the named display objects with their textures, places and children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpriteTreeTest {
    private lateinit var renderer: HeadlessRenderer

    @Before
    fun setUp() {
        // The loader reports a file's path to the crash reporter on the main thread.
        AppContext.init("test", RuntimeEnvironment.getApplication())
        renderer = headlessRenderer()
    }

    @Test
    fun buildsNamedChildrenFromTheTreeFile() {
        val bin = File(checkNotNull(javaClass.getResource("/spritetree/tree.bin")).toURI())
        val task = SpriteTreeDiskLoadTask(renderer, bin.path.removeSuffix(".bin"), 1)
        renderer.runTask(task)
        assertTrue(task.isSuccess)
        val tree = checkNotNull(task.spriteTree)

        val house = tree.requireDob("house") as DisplayContainer
        assertEquals(10f, house.x, 0f)
        assertEquals(20f, house.y, 0f)
        assertEquals(listOf("wall", "window"), house.children.map { it.name })
        val window = house.getChildAt(1) as TextureSprite
        assertEquals(4f, window.x, 0f)
        assertEquals(0.5f, window.alpha, 0f)
        assertEquals(8f, window.width, 0f)

        val smoke = tree.requireDob("smoke") as MovieClip
        assertEquals(2, smoke.subTextures.size)
        assertEquals(8f, smoke.subTextures[1].frame.left, 0f)

        // Registered nodes are built by name only; the root holds the rest.
        val root = checkNotNull(tree.getRoot())
        assertEquals(listOf("ground"), root.children.map { it.name })
        assertNull(tree.findDob("ground"))

        // A node built with its data takes its children by name later, in the file's order.
        val shell = tree.createDobWithData("house") as DisplayContainer
        assertTrue(shell.children.isEmpty())
        tree.addChild2(shell, "window")
        tree.addChild2(shell, "wall")
        assertEquals(listOf("wall", "window"), shell.children.map { it.name })
    }
}
