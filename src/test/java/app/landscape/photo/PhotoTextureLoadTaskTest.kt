package app.landscape.photo

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.task.Task
import stubs.gl.HeadlessRenderer
import yo.lib.mp.gl.landscape.core.BuiltInLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import yo.lib.mp.gl.landscape.core.LandscapeHarness

/** A photo landscape's folder (landscape.ywlj, an 8 x 6 photo.jpg and its mask.png), as the photo tests share it. */
internal fun photoLandscapeFolder(folder: TemporaryFolder): File {
    // TemporaryFolder.newFolder throws if the name already exists, so each test can call this
    // once.
    val dir = folder.newFolder("photo_landscape")
    // The manifest's width 8 and height 6 match the images written below.
    File(dir, "landscape.ywlj").writeText(
        "{\"formatVersion\":\"2\",\"name\":\"Lake\",\"type\":\"picture\",\"width\":\"8\",\"height\":\"6\",\"horizonLevel\":\"3\"}"
    )
    // The photo is an RGB JPEG; the mask is an ARGB PNG, so it keeps an alpha channel.
    ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", File(dir, "photo.jpg"))
    ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "mask.png"))
    return dir
}

/**
 * A photo landscape's picture loaded from its folder (landscape.ywlj, photo.jpg, mask.png) into
 * a texture, and a folder without its photo failing to load.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoTextureLoadTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Set by loadPhoto before its first run() call, because run() renders frames through it.
     */
    private lateinit var renderer: HeadlessRenderer

    private fun run(task: Task) {
        task.start()
        val end = System.currentTimeMillis() + 10000
        // Each pass idles the main looper and renders one frame, and run() asserts the task
        // finished.
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            renderer.renderFrame()
            Thread.sleep(2)
        }
        assertTrue(task.isFinished)
    }

    private fun loadPhoto(dir: File): Pair<Task, MpTexture> {
        val harness = LandscapeHarness()
        renderer = harness.renderer
        val context = harness.context
        // The built-in sky landscape is opened and placed on the stage before the photo is loaded.
        val open = BuiltInLandscapeTask(context, "com.yowindow.sky")
        run(open)
        renderer.stage.addChild(open.landscape)

        val id = "file://" + dir.absolutePath
        val manifestTask = LandscapeManifestLoadTask(id)
        run(manifestTask)
        // The message carries the manifest error if loading fails.
        assertTrue("manifest: ${manifestTask.error}", manifestTask.isSuccess)
        val texture = MpTexture(renderer.textureManager, 2)
        // The task is built from the default view recorded under the same id the manifest was
        // loaded with.
        val task = PhotoTextureLoadTask.Factory(texture, LandscapeInfoCollection.get(id).defaultView).create()
        run(task)
        return Pair(task, texture)
    }

    @Test
    fun photoAndMaskLoadIntoTheTexture() {
        val (task, texture) = loadPhoto(photoLandscapeFolder(folder))
        assertTrue("load: ${task.error}", task.isSuccess)
        // The texture takes the photo's 8 x 6 size.
        assertEquals(8, texture.width)
        assertEquals(6, texture.height)
        assertEquals(1, texture.maxSize)
    }

    @Test
    fun aFolderWithoutItsPhotoFailsToLoad() {
        val dir = photoLandscapeFolder(folder)
        // Without photo.jpg the load fails and the texture is left without a source.
        File(dir, "photo.jpg").delete()
        val (task, texture) = loadPhoto(dir)
        assertFalse(task.isSuccess)
        assertTrue(task.error != null)
        assertEquals(null, texture.source)
    }

    @Test
    fun aZipWithoutItsMaskLoadsThePhoto() {
        val dir = photoLandscapeFolder(folder)
        // The zip, named lake.yla, holds only the manifest and photo.jpg, with no mask.png, and
        // use() closes it before loading.
        val zip = File(folder.root, "lake.yla")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("landscape.ywlj", "photo.jpg")) {
                out.putNextEntry(ZipEntry(name))
                out.write(File(dir, name).readBytes())
            }
        }
        val (task, texture) = loadPhoto(zip)
        assertTrue("load: ${task.error}", task.isSuccess)
        assertEquals(8, texture.width)
    }
}
