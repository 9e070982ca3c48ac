package thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import app.common.App
import app.common.AppContext
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes a landscape's thumbnail file off the main thread: the landscape's photo.jpg (in its
 * folder, or in its archive at srcUri) cut to width x height around its centre and written as
 * JPEG to dstPath. file is the written thumbnail, null when the landscape has no photo.
 */
class ThumbnailTask(
    private val srcUri: Uri,
    private val width: Int,
    private val height: Int,
    val info: LandscapeInfo,
    private val dstPath: String
) : CoroutineTask(App.backgroundDispatcher) {
    var file: File? = null
        private set

    override fun doRun() {
        val photo = readPhoto() ?: return
        val thumbnail = ThumbnailUtils.extractThumbnail(photo, width, height)
        val dst = File(dstPath)
        dst.parentFile?.mkdirs()
        FileOutputStream(dst).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file = dst
    }

    private fun readPhoto(): Bitmap? {
        val path = srcUri.path
        if (srcUri.scheme == "file" && path != null && File(path).isDirectory) {
            val photoFile = File(path, PHOTO)
            return if (photoFile.exists()) BitmapFactory.decodeFile(photoFile.path) else null
        }
        val input = AppContext.context.contentResolver.openInputStream(srcUri) ?: return null
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null && entry.name != PHOTO) {
                entry = zip.nextEntry
            }
            return if (entry == null) null else BitmapFactory.decodeStream(zip)
        }
    }

    companion object {
        private const val PHOTO = "photo.jpg"
    }
}
