package app.landscape2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.common.App
import app.common.DebugFlags
import app.editor.ThreadUtils
import app.util.EasingFunctions
import app.common.AppContext
import app.log.Logger
import app.graphics.BitmapRotator
import exif.ExifReader
import text.StringUtils
import app.locale.Localizer
import math.MathUtils
import rs.lib.mp.RsError
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.file.FileText
import rs.lib.mp.task.CoroutineTask
import app.display.DisplayUtils2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Background task that loads a landscape's photo and mask bitmaps from a content URI, app assets,
 * a zip archive or an unpacked directory, chosen by the landscape id and local path. doRun opens
 * the source, picks a subsampling factor, then decodes the photo and mask, retrying with coarser
 * sampling when memory runs out. Results are read through pictureBitmap and maskBitmap, and on
 * cancellation both are recycled and cleared.
 */
class LoadFileLandscapeTask(
    private val viewInfo: LandscapeViewInfo
) : CoroutineTask(App.backgroundDispatcher) {
    private val landscapeInfo: LandscapeInfo
        get() = viewInfo.landscapeInfo

    /**
     * This is the power-of-two BitmapFactory inSampleSize shared by photo and mask decoding.
     * computeSampleSize resets it to 1 and then sets it, and doRun doubles it after each
     * OutOfMemoryError.
     */
    var sampleSize: Int = 1
        private set
    /**
     * openLandscapeFile sets this when localPath names a regular file, and openStream checks it
     * before directory.
     */
    private var zipFile: ZipFile? = null
    /**
     * This is set when localPath is not a regular file, and entries are then read as files inside
     * it. Only this source lets deleteCachedFile remove entries that failed to decode.
     */
    private var directory: File? = null
    private var pictureBitmap_: Bitmap? = null
    val pictureBitmap: Bitmap?
        get() = pictureBitmap_

    private var maskBitmap_: Bitmap? = null
    val maskBitmap: Bitmap?
        get() = maskBitmap_

    private val isAssetsSource: Boolean
        get() = LandscapeInfo.isAssetsUrl(landscapeInfo.id)

    private val isContentSource: Boolean
        get() = LandscapeInfo.isContentUrl(landscapeInfo.id)

    private val bitmapEvent = ValueSignal<Bitmap?>(null)

    /**
     * Content and asset sources are opened per entry in openStream, so nothing is prepared here
     * for them. Otherwise a regular file at localPath is opened as a zip archive and anything else
     * is used as a directory, and I/O failures are reported as errors instead of thrown.
     */
    private fun openLandscapeFile() {
        try {
            if (isContentSource || isAssetsSource) {
                return
            }
            // A null localPath throws IllegalStateException, which neither catch below handles, so
            // it leaves doRun.
            val path = landscapeInfo.localPath ?: throw IllegalStateException("Required value was null.")
            val file = File(path)
            if (file.isFile) {
                if (!file.exists()) {
                    errorFinishThreadSafe(RsError("error", "file NOT found $path"))
                    return
                }
                zipFile = ZipFile(file.absolutePath)
            } else {
                directory = file
            }
        } catch (e: FileNotFoundException) {
            errorFinishThreadSafe(RsError("error", Localizer.get("Error"), e.message))
        } catch (e: IOException) {
            errorFinishThreadSafe(RsError("error", Localizer.get("Error"), e.message))
        }
    }

    /**
     * Only the bounds of photo.jpg are decoded (inJustDecodeBounds allocates no pixels), and its
     * width is compared with the screen's larger side.
     */
    private fun computeSampleSize() {
        sampleSize = 1
        var inputStream: InputStream? = null
        try {
            inputStream = openStream("photo.jpg")
            if (inputStream == null) {
                errorFinishThreadSafe(RsError("error", "Can't open photo.jpg"))
                return
            }
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            val displayMetrics = AppContext.instance.getContext().resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            // Example: a 7000-px-wide photo on a 1920x1080 screen gives d = 3.65, which floors to
            // 3 and has highestOneBit 2, so sampleSize is 2.
            val d = options.outWidth.toFloat() / MathUtils.maxInt(screenWidth, screenHeight)
            // The sample size is the largest power of two not above the photo width divided by the
            // screen's larger side, so the decoded photo stays at least screen-sized; a ratio below 1
            // yields 1 here.
            sampleSize = maxOf(1, Integer.highestOneBit(floor(d.toDouble()).toFloat().roundToInt()))
        } catch (e: IOException) {
            FileText.closeQuietly(inputStream)
            errorFinishThreadSafe(RsError("error", Localizer.get("Error"), e.message))
            return
        } catch (e: IllegalArgumentException) {
            errorFinishThreadSafe(RsError("error", Localizer.get("Error"), e.message))
            return
        }
        Logger.info("LoadFileLandscapeTask", "loadSampleSize: $sampleSize")
    }

    /**
     * The result is a stream positioned at the named entry, or null when the entry is absent, and
     * the caller closes it. A content URI is scanned as a zip stream entry by entry, so the
     * returned ZipInputStream reads just that entry. Assets are opened under localPath. Other
     * sources use the archive or directory set by openLandscapeFile.
     */
    @Throws(IOException::class)
    private fun openStream(entryName: String): InputStream? {
        val context = AppContext.instance.getContext()
        if (isContentSource) {
            val fd = context.contentResolver.openInputStream(Uri.parse(landscapeInfo.id))
            val inputStream = ZipInputStream(fd)
            while (true) {
                val entry = inputStream.nextEntry ?: break
                if (entry.name == entryName) {
                    return inputStream
                }
            }
            inputStream.close()
            return null
        } else if (isAssetsSource) {
            // For assets, a missing entry surfaces as an exception from AssetManager.open rather
            // than as null.
            return AppContext.instance.getContext().assets.open(viewInfo.landscapeInfo.localPath + "/" + entryName)
        }
        var zipFile = this.zipFile
        if (zipFile != null) {
            val entry = zipFile.getEntry(entryName) ?: return null
            return zipFile.getInputStream(entry)
        }
        val file = File(directory, entryName)
        return if (file.exists()) FileInputStream(file) else null
    }

    /**
     * The entry is read fully into memory once, so the EXIF orientation and the bitmap both come
     * from the same bytes without reopening the source. The name is photo.jpg, or <id>_photo.jpg
     * when viewInfo.id is set.
     */
    @Throws(IOException::class)
    private fun decodePhoto(): Bitmap? {
        var photo: Bitmap? = null
        var name = "photo.jpg"
        val opt = BitmapFactory.Options()
        opt.inSampleSize = sampleSize
        opt.inMutable = true
        try {
            val id = viewInfo.id
            if (id != null) {
                name = "${id}_$name"
            }
            var bytes = openStream(name)
            if (bytes == null) {
                throw IOException("Error opening stream for $name")
            }
            val data: ByteArray = bytes.readBytes()
            bytes.close()
            bytes = ByteArrayInputStream(data)
            val orientation = ExifReader.readOrientation(bytes)
            photo = BitmapFactory.decodeByteArray(data, 0, data.size, opt)
            // A null decode means the bytes are not a decodable image. For directory sources the
            // file is deleted, and doRun reports the IOException as an error.
            if (photo == null) {
                deleteCachedFile(name)
                throw IOException("Can't load photo")
            }
            return BitmapRotator.rotate(photo, orientation)
        } catch (t: IllegalArgumentException) {
            t.printStackTrace()
            return null
        } catch (t: OutOfMemoryError) {
            photo?.recycle()
            throw t
        }
    }

    /**
     * Zip archives are never modified, and only a file inside directory can be removed.
     */
    private fun deleteCachedFile(entryName: String) {
        if (zipFile != null) return
        val file = File(directory, entryName)
        if (file.exists()) file.delete()
    }

    /**
     * The stream is rewound to its mark to re-read the same entry. If reset fails, the stream is
     * closed and the entry is reopened from the source.
     */
    private fun resetStream(stream: InputStream, entry: String): InputStream? {
        return try {
            stream.reset()
            stream
        } catch (e: IOException) {
            FileText.closeQuietly(stream)
            openStream(entry)
        }
    }

    /**
     * The order matters: openLandscapeFile sets the zipFile or directory that openStream reads,
     * and computeSampleSize sets the subsampling used by decodePhoto and readMask.
     */
    override fun doRun() {
        Logger.info("LoadFileLandscapeTask", "doRun")
        ThreadUtils.sleep(5000)
        openLandscapeFile()
        computeSampleSize()
        while (sampleSize <= 16) {
            try {
                pictureBitmap_ = decodePhoto()
                StringUtils.check(pictureBitmap, "Can't load bitmap")
                if (pictureBitmap == null) {
                    Logger.error("Can't load bitmap")
                    errorFinishThreadSafe(RsError("error", "Can't load landscape"))
                    return
                }
                // A mask left from an earlier pass is recycled before a new one is decoded.
                if (maskBitmap != null) {
                    maskBitmap?.recycle()
                }
                // Orientation 0 is passed, so the mask is not rotated here, and only decodePhoto
                // applies EXIF rotation to the photo.
                maskBitmap_ = readMask(pictureBitmap ?: throw IllegalStateException("Required value was null."), 0)
                if (pictureBitmap == null) throw RuntimeException("myPictureBitmap is null")
                break
            } catch (e: IOException) {
                errorFinishThreadSafe(RsError("error", Localizer.get("Error"), e.message))
                return
            } catch (e: OutOfMemoryError) {
                // Each OutOfMemoryError doubles the decode subsampling and retries both photo and
                // mask; the loop gives up once sampleSize exceeds 16, e.g. 4, 8, 16, then 32 ends
                // it and an error is reported.
                sampleSize *= 2
            }
        }
        // A sampleSize above 16 after the loop means every attempt ran out of memory.
        if (sampleSize > 16) {
            errorFinishThreadSafe(RsError("error", "Can't load landscape"))
        }
        // A cancelled run drops both bitmaps, so the getters return null.
        if (isCancelled) {
            pictureBitmap?.recycle()
            pictureBitmap_ = null

            maskBitmap?.recycle()
            maskBitmap_ = null
        }
    }

    /**
     * The mask's bounds are read first, and then it is decoded at a size matching the photo. A
     * mask at least as large as the photo in both dimensions is subsampled by a power of two. A
     * smaller one is decoded at full size and scaled up by photo width over mask width. A
     * FileNotFoundException returns null without reporting an error, while a null decode reports
     * an error and returns null.
     */
    @Throws(IOException::class)
    fun readMask(photo: Bitmap, orientation: Int): Bitmap? {
        var maskBitmap: Bitmap? = null
        val maskW: Int
        var maskH: Int
        var rescaleFlag :Boolean
        var mask: InputStream? = null
        var maskName = "mask.png"
        try {
            val id = viewInfo.id
            if (id != null) {
                maskName = "${id}_mask.png"
            }
            mask = try {
                openStream(maskName)
            } catch (e: FileNotFoundException) {
                return null
            }
            if (mask == null) throw IOException("Error opening stream for $maskName")
            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            if (!mask.markSupported()) {
                mask = BufferedInputStream(mask)
            }
            // The read limit is the byte count available now, so the bounds pass can be rewound by
            // resetStream. If reset fails, resetStream reopens the entry instead.
            mask.mark(mask.available())
            BitmapFactory.decodeStream(mask, null, opt)

            maskW = opt.outWidth
            maskH = opt.outHeight

            val openStream = resetStream(mask, maskName) ?: throw IllegalStateException("Required value was null.")
            mask = openStream
            val opt2 = BitmapFactory.Options()
            var ratio = 1f

            //read the mask with the same resolution as the photo
            if (maskH >= photo.height && maskW >= photo.width) {
                rescaleFlag = false
                // Example: a 4096-wide mask and a 1000-wide photo give a ratio of 4.096, which
                // rounds to 4, so inSampleSize is 4 and the mask decodes 1024 wide. A 3000-wide
                // mask gives 3, which rounds down to 2.
                opt2.inSampleSize = nearestPowerOfTwo((maskW.toFloat() / photo.width).roundToInt(), false)
            } else {
                rescaleFlag = true
                opt2.inSampleSize = 1
            }
            val mask2 = resetStream(openStream, maskName)
            mask = mask2
            maskBitmap = BitmapFactory.decodeStream(mask2, null, opt2)
            if (maskBitmap == null) {
                deleteCachedFile(maskName)
                val landscapeUrl = landscapeInfo.id
                val msg = "BitmapFactory.decodeStream() produced null, inputStream=$mask2, opt=$opt2, landscape.url=$landscapeUrl"
                DebugFlags.report("mask_decode_error", "url=" + landscapeInfo.id)
                errorFinishThreadSafe(RsError("error", Localizer.get("Landscape load error"), msg))
                return null
            } else if (rescaleFlag) {
                // Example: a 2000-wide photo and a 1000-wide mask give a ratio of 2, so the mask
                // is scaled to 2000 wide below.
                ratio = photo.width.toFloat() / maskW.toFloat()
            }
            // A new bitmap is made only for a nonzero orientation or an upscale. With ratio 1 and
            // orientation 0, the decoded mask is returned as it is.
            if (orientation != 0 || ratio > 1f) {
                try {
                    val matrix = Matrix()
                    matrix.setRotate(orientation.toFloat())
                    matrix.setScale(ratio, ratio)
                    val scaledMask = Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.width, maskBitmap.height, matrix, false)
                    maskBitmap.recycle()
                    maskBitmap = scaledMask
                } catch (t: NullPointerException) {
                    val availableMemoryMb = Runtime.getRuntime().freeMemory() / (1024 * 1024)
                    val metrics = AppContext.instance.getContext().resources.displayMetrics
                    val reso = intArrayOf(metrics.widthPixels, metrics.heightPixels)
                    val sampleSize = String.format("mySampleSize: %d", sampleSize)
                    val photosize = String.format("photo: w=%d, h=%d", photo.width, photo.height)
                    val masksize = String.format("mask: w=%d, h=%d", maskBitmap!!.width, maskBitmap!!.height)
                    val orientation = String.format("orientation: %d", orientation)
                    DebugFlags.report("NPE in readMask 2", "available memory: $availableMemoryMb;"
                            + "display: w=${reso[0]}h=${reso[1]}" + ";$sampleSize;$photosize;$masksize;$orientation;")

                    throw OutOfMemoryError("NPE in read mask")
                }
            }
        } catch (e: IllegalArgumentException) {
            errorFinishThreadSafe(RsError("error", Localizer.get("Landscape load error"), e.message))
        } catch (t: OutOfMemoryError) {
            maskBitmap?.recycle()
            throw t
        }
        finally {
            // This closes whichever stream mask refers to now, including one that resetStream
            // reopened.
            FileText.closeQuietly(mask)
        }
        return maskBitmap
    }

    /**
     * The base-2 logarithm of value is floored or ceiled before raising 2 to it. For example, 6
     * gives 4 when rounding down and 8 when rounding up, and any value of 0 or below gives 1.
     */
    fun nearestPowerOfTwo(value: Int, roundUp: Boolean): Int {
        if (value <= 0) return 1
        val d = ln(value.toDouble()) / ln(2.0)
        return 2.0.pow((if (roundUp) ceil(d) else floor(d)).toDouble()).toInt()
    }
}
