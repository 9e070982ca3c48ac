package loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.common.App
import app.common.AppContext
import app.landscape2.LoadFileLandscapeTask
import photo.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import java.io.InputStream

/**
 * Loads the photo of photoData, from its photo uri (or, for a test, the "photo.jpg" asset). The
 * photo is decoded shrunk by a power of two until its longer side is at most quality pixels;
 * photoData.scale is that factor. A saved landscape's photo and mask are read from its file as the
 * editor's LoadFileLandscapeTask reads them.
 */
class PhotoLoadTask(
    val photoData: PhotoData,
    private val quality: Int,
    private val isTest: Boolean,
) : CoroutineTask(App.backgroundDispatcher) {

    override fun doRun() {
        val context = AppContext.instance.getContext()
        val uri = photoData.photoUri
        val open: () -> InputStream? = when {
            isTest -> { -> context.assets.open("photo.jpg") }
            uri != null && !photoData.isNewLandscape -> {
                loadLandscape()
                return
            }
            uri != null -> { -> context.contentResolver.openInputStream(uri) }
            else -> {
                errorFinish(RsError("error", "No photo"))
                return
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            errorFinish(RsError("error", "Photo not read"))
            return
        }
        var scale = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / scale > quality) scale *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = scale
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = open()?.use { BitmapFactory.decodeStream(it, null, options) }
        if (bitmap == null) {
            errorFinish(RsError("error", "Photo not read"))
            return
        }
        photoData.photo = bitmap
        photoData.scale = scale.toFloat()
        photoData.isOriginalLoaded = scale == 1
    }

    private fun loadLandscape() {
        val task = LoadFileLandscapeTask(checkNotNull(photoData.landscapeInfo).defaultView)
        task.doRun()
        val photo = task.pictureBitmap
        if (photo == null) {
            errorFinish(RsError("error", "Can't load landscape"))
            return
        }
        photoData.photo = photo
        photoData.mask = task.maskBitmap
        photoData.scale = maxOf(1, task.sampleSize).toFloat()
        photoData.isOriginalLoaded = true
    }
}
