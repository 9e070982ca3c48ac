package bitmap

import app.common.AppContext
import app.state.UrlPath
import resource.ResourceIdLocator
import app.state.LegacyBase
import rs.lib.mp.RsError
import rs.lib.mp.pixi.ImageDecoder
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.ZipArchive
import java.io.File
import java.io.IOException

/**
 * Reads an image file, decodes it, and hands the pixels to a texture (the given one, or a new one
 * of the renderer's manager) on the renderer's thread.
 */
class MpBitmapTextureLoadTaskImpl(
    private val renderer: MpPixiRenderer,
    private val locator: LegacyBase,
    texture: MpTexture?,
) : MpBitmapTextureLoadTask() {

    constructor(renderer: MpPixiRenderer, path: String, texture: MpTexture?) : this(renderer, UrlPath(path), texture)

    init {
        this.texture = texture
        setName("MpBitmapTextureLoadTask, $locator")
    }

    override fun doStart() {
        val bytes = try {
            readBytes()
        } catch (e: Exception) {
            val error = RsError("error", "Image load error")
            error.internalDetails = "$locator: ${e.message}"
            errorFinish(error)
            return
        }
        val bitmap = ImageDecoder.decodeBitmap(bytes, 1)
        if (bitmap.pixelData == null) {
            errorFinish(RsError("error", "Image decode error, $locator"))
            return
        }
        // A requested width scales the image, keeping its aspect unless a height is given too.
        val w = getWidth()
        if (w > 0) {
            val h = getHeight()
            bitmap.resize(w, if (h > 0) h else bitmap.height * w / bitmap.width, 1)
        }
        renderer.threadController.post {
            if (isCancelled()) return@post
            val t = texture ?: MpTexture(renderer.textureManager, 0)
            t.name = locator.toString()
            t.source = bitmap
            texture = t
            setLoaded(true)
            done()
        }
    }

    private fun readBytes(): ByteArray {
        return when (val l = locator) {
            is UrlPath -> {
                val path = l.path
                when {
                    // An entry of a zip archive, as the spine loads name their textures: "<archive>.zip:<entry>"
                    path.contains(".zip:") -> ZipArchive.readEntryBytes(FilePath(path.substringBefore(".zip:") + ".zip"), path.substringAfter(".zip:"))
                        ?: throw IOException("no entry")
                    path.startsWith("assets://") -> AppContext.context.assets.open(path.removePrefix("assets://")).use { it.readBytes() }
                    path.startsWith("file://") -> File(path.removePrefix("file://")).readBytes()
                    path.startsWith("/") -> File(path).readBytes()
                    else -> AppContext.context.assets.open(path).use { it.readBytes() }
                }
            }
            is ResourceIdLocator -> l.context.resources.openRawResource(l.resourceId).use { it.readBytes() }
            else -> throw IllegalStateException("Unexpected locator, $l")
        }
    }
}
