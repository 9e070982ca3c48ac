/*
 * Loads an image from a stream provider on the background dispatcher and shrinks it so neither
 * side exceeds maxSize. It then rotates it by its EXIF rotation and stores it as 70% JPEG bytes in
 * resultBytes. Decoding first reads only the bounds, then decodes with a sample size, then scales
 * exactly. Any early exit leaves resultBytes null, so callers must check it after the task has
 * run.
 */
package inference

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.common.App
import app.common.Log2
import exif.ExifReader
import app.stream.StreamProvider
import app.common.AppContext
import app.log.Logger
import rs.lib.mp.task.CoroutineTask
import java.io.ByteArrayOutputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

class PhotoPreparationTask(
    private val streamProvider: StreamProvider,
    private val maxSize: Int
) : CoroutineTask(App.backgroundDispatcher) {

    private val context: Context = AppContext.instance.getContext()

    var resultBytes: ByteArray? = null
        private set

    override fun doRun() {
        // A failure to open the stream is logged and ends the run without a result.
        val stream = try {
            streamProvider.open()
        } catch (ioe: Exception) {
            Log2.logSevere(ioe)
            return
        }
        checkNotNull(stream)
        // The whole image is held in memory because the same bytes are decoded twice and then
        // scanned for EXIF.
        val bytes = stream.readBytes()
        stream.close()

        // Decode bounds
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        Logger.info("PreparePhotoForInferenceTask", "run: source=${opts.outWidth}x${opts.outHeight}, maxSize=$maxSize")

        var bitmap = if (opts.outWidth > maxSize || opts.outHeight > maxSize) {
            // The longer side is divided by maxSize, so 3000x2000 with maxSize 1000 gives a scale
            // of 3.
            val scale = max(opts.outWidth, opts.outHeight).toFloat() / maxSize
            if (scale > 1f) {
                opts.inJustDecodeBounds = false
                // Sample size is only a coarse power-style step (the decoder rounds it down to a
                // power of 2); e.g. 4000px with maxSize 1000 gives scale 4 before exact scaling
                // below.
                opts.inSampleSize = floor(scale).roundToInt()
                // Scale down further so the longer side fits maxSize
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                if (decoded.width > maxSize || decoded.height > maxSize) {
                    // Continuing that example, sample size 3 rounds down to 2 and gives 1500x1000.
                    // The ratio is then 1000/1500, so the result is 1000x667.
                    val ratio = maxSize.toFloat() / max(decoded.width, decoded.height)
                    val dst = Bitmap.createScaledBitmap(
                        decoded,
                        (decoded.width * ratio).roundToInt(),
                        (decoded.height * ratio).roundToInt(),
                        false
                    )
                    if (dst == null) {
                        decoded.recycle()
                        return
                    }
                    // The intermediate bitmap is freed once the scaled copy exists, keeping only
                    // one full bitmap alive.
                    decoded.recycle()
                    dst
                } else decoded
            } else {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
            }
        } else {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options())
        }

        // The decoder returns null for undecodable data, and then nothing is stored.
        if (bitmap == null) {
            return
        }

        // Rotation handling (read from the original compressed stream)
        val exifStream = bytes.inputStream()

        val rotateAngle = ExifReader.readRotation(exifStream)
        exifStream.close()
        Logger.info("PreparePhotoForInferenceTask", "run: rotation=$rotateAngle")
        if (rotateAngle != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotateAngle.toFloat())
            // A 90 or 270 degree rotation swaps width and height, so 1000x667 becomes 667x1000.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            bitmap = rotated
        }

        // Compress to JPEG (70%)
        val bos = ByteArrayOutputStream()
        // If compression fails, resultBytes stays null. The bitmap is recycled either way.
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        if (ok) {
            Logger.info("PreparePhotoForInferenceTask", "run: result ${bitmap.width}x${bitmap.height}")
            resultBytes = bos.toByteArray()
        }

        bitmap.recycle()
    }
}
