/*
 * Follows the path from an armature file to a playing animation on a headless renderer. The loader
 * task reads the binary file and is run on the renderer, and its Armature2 result is parsed into
 * skeleton data. A registry built on a sprite tree turns that data into a factory. A controller
 * given the factory puts the selected armature into its container, and advanceTime drives the
 * animation, which is counted through loopComplete events.
 */
package rs.lib.gl.dragonBones

import stubs.gl.runTask
import stubs.gl.headlessRenderer
import dragonBones.objects.fb.DragonBonesDataParser
import android.app.Application
import app.dragonbones.adapter.Armature2
import app.common.AppContext
import app.landscape.buildings.FbLoader
import app.landscape.buildings.MpFbDisplayObject
import app.state.UrlPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SpriteTree
import stubs.gl.HeadlessRenderer
import java.io.File
import java.nio.ByteBuffer

/**
 * An armature file read by the loader and parsed through the adapters gives a factory (with the
 * sprite tree's art) whose armature the controller shows and plays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArmatureControllerTest {
    private lateinit var renderer: HeadlessRenderer

    @Before
    fun setUp() {
        // AppContext is set up before anything loads, and a new renderer is made for each test.
        AppContext.init("test", RuntimeEnvironment.getApplication())
        renderer = headlessRenderer()
    }

    /**
     * Opens a test resource from the classpath as a file; checkNotNull fails at once when the
     * resource is absent.
     */
    private fun resource(path: String): File = File(checkNotNull(javaClass.getResource(path)).toURI())

    @Test
    fun controllerShowsAndPlaysAnArmatureReadFromItsFile() {
        val task = FbLoader.load(UrlPath(resource("/armature/test.bin").path), "FbArmature")
        renderer.runTask(task)
        assertTrue(task.isSuccess)
        val data = DragonBonesDataParser.parseSkeletonData(task.mpObject as Armature2)

        val treeNode = MpFbDisplayObject.getRootAsFbDisplayObject(ByteBuffer.wrap(resource("/spritetree/tree.bin").readBytes()))
        // A blank 64 by 64 texture at 4 bytes a pixel, 16384 zero bytes, backs the sprite tree,
        // since no pixels are checked.
        val texture = MpTexture(renderer.textureManager, 64, 64, 4, ByteArray(64 * 64 * 4), 0)
        val registry = ArmatureFactoryRegistry(SpriteTree(texture, treeNode))
        registry.addSkeletonData("test", data)
        val factory = registry.getOrCreateFactory("test")

        val container = DisplayContainer()
        // The factory is set in the init block of an anonymous subclass, so it is in place before
        // selectArmature runs.
        val controller = object : ArmatureController(container) {
            init {
                armatureFactory = factory
            }
        }
        controller.setAnimationName("walk")
        val armature = checkNotNull(controller.selectArmature("Front"))
        assertSame(armature.display, container.getChildAt(0))
        val body = armature.findBone("Body")
        assertEquals("house", body.getDisplay().name)
        assertEquals(5f, body.getDisplay().x, 0f)
        // The head hangs from the body: its place adds the parent's.
        assertEquals(-4f, armature.findBone("Head").getDisplay().y, 0f)
        assertEquals("wall", body.addDob("wall").name)

        var loops = 0
        armature.addEventListener("loopComplete", EventListener { loops++ })
        controller.isPlay = true
        controller.startAnimation()
        // "walk" lasts 5 frames at 10 frames a second.
        controller.advanceTime(400)
        assertEquals(0, loops)
        // Time adds up across calls: 400 ms and then 700 ms make 1100 ms, two full 500 ms loops,
        // while 400 ms alone completed none.
        controller.advanceTime(700)
        assertEquals(2, loops)

        controller.stopAnimation()
        // Once stopped, further time completes no loop.
        controller.advanceTime(1000)
        assertEquals(2, loops)
    }

    @Test
    fun stoppingWithNoArmatureSelectedDoesNothing() {
        val controller = ArmatureController(DisplayContainer())
        controller.startAnimation()
        controller.stopAnimation()
        assertNull(controller.currentArmature)
    }
}
