package app.landscape.photo

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHarness
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A photo landscape opened from its folder through the landscape factory, in place of the one the
 * stage shows: its view shows the photo at the photo's size once attached.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoLandscapeTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun photoLandscapeOpensFromItsFiles() {
        val dir = photoLandscapeFolder(folder)
        val harness = LandscapeHarness()
        val landscape = openPhotoLandscape(harness, dir)
        assertTrue(landscape is PhotoLandscape)

        val view = landscape.view
        assertTrue(view is PhotoLandscapeView)
        val content = view.contentPart.container.getChildByNameOrNull("land.content") as DisplayContainer
        assertTrue(content.children.any { it is PhotoSprite })
        // The photo is drawn by its sprite's own shader.
        harness.renderer.renderFrame()
        assertEquals(8, view.width)
        assertEquals(6, view.height)
    }

    @Test
    fun photoTurned270DegreesIsShiftedDownByItsWidth() {
        val dir = folder.newFolder("turned")
        File(dir, "landscape.ywlj").writeText(
            "{\"formatVersion\":\"2\",\"name\":\"Tower\",\"type\":\"picture\",\"width\":\"6\",\"height\":\"8\",\"horizonLevel\":\"3\",\"rotation\":270}"
        )
        ImageIO.write(BufferedImage(6, 8, BufferedImage.TYPE_INT_RGB), "jpg", File(dir, "photo.jpg"))
        ImageIO.write(BufferedImage(6, 8, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "mask.png"))
        val landscape = openPhotoLandscape(LandscapeHarness(), dir)

        // turned 270 degrees about its top left corner, the photo lies its width above it
        val content = landscape.view.contentPart.container.getChildByNameOrNull("land.content") as DisplayContainer
        assertEquals(0f, content.x, 1e-3f)
        assertEquals(6f, content.y, 1e-3f)
    }

    /** The photo landscape of [dir] on the harness's stage, in place of the one it showed, once its content is made. */
    private fun openPhotoLandscape(harness: LandscapeHarness, dir: File): Landscape {
        harness.renderer.isAnimationDisabled = true
        val previous = harness.open()
        val task = LandscapeTaskFactory.createTask(harness.context, "file://" + dir.absolutePath)
        harness.run(task)
        val landscape = task.landscape
        previous.detach()
        landscape.setSize(1080, 1920)
        harness.renderer.stage.addChild(landscape)
        landscape.attach()
        harness.loop { landscape.view.contentPart.container.getChildByNameOrNull("land.content") != null }
        return landscape
    }
}
