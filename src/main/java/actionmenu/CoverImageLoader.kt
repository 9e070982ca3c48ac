/*
 * Loads a cover bitmap for a landscape item and publishes it through bitmapLiveData, switching
 * isLoading on and off around the work. loadPhoto picks the source from the item uri. Remote items
 * are downloaded by a server task and then decoded with Picasso. Native items fetch a server cover
 * URL through Picasso. Local archives have their photo.jpg entry decoded at a screen-scaled sample
 * size, rotated by EXIF and then rotated by the manifest's default view. Decoding runs on the IO
 * dispatcher inside a main-dispatcher scope, and dispose cancels that scope and any pending
 * download.
 */
package actionmenu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.common.Log2
import app.dialogs.getBitmapSafe
import app.pritavan.LandscapeItem
import app.common.AppContext
import app.graphics.BitmapRotator
import com.squareup.picasso.Picasso
import exif.ExifReader
import display.ScreenSize
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import jobs.JobFactory
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueSignal
import rs.lib.mp.event.fromLambda
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FileText
import thumbnail.SampleSizeUtils
import streams.StreamHelper
import app.stream.StreamProvider
import app.stream.UriStreamProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverImageLoader {
    private val context = AppContext.get().androidApp

    /**
     * Set true when loadPhoto starts and false when a native decode, a local decode or a download
     * finishes.
     */
    val isLoading = ValueSignal(false)
    /**
     * Receives the decoded bitmap, or null when a download fails or decoding produces nothing.
     */
    val bitmapLiveData = Signal<Bitmap?>()

    /**
     * Main-dispatcher scope that owns every launched decode; once dispose cancels it, no new work
     * runs.
     */
    private val scope: CoroutineScope = CoroutineScope(JobFactory.JOB + Dispatchers.Main)
    /**
     * The download in flight; startDownload requires it to be null, and the finish handler clears
     * it.
     */
    private var downloadTask: FileDownloadClientTask? = null

    fun dispose() {
        bitmapLiveData.removeAll()
        // The finish handler is detached before cancel so a cancelled task cannot dispatch into a
        // disposed loader.
        downloadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            downloadTask = null
        }
        scope.cancel()
        isLoading.removeAll()
    }

    fun loadPhoto(item: LandscapeItem) {
        Log2.info("LandscapeCoverImageLoader", "loadPhoto: ${item.uri}")
        isLoading.value = true
        if (LandscapeInfo.isRemote(item.uri)) {
            startDownload(item)
            return
        }
        if (LandscapeInfo.isNative(item.uri)) {
            val displayMetrics = context.resources.displayMetrics
            scope.launch {
                val uri = coverUrl(item)
                val bitmap = withContext(Dispatchers.IO) {
                    val picasso = Picasso.get()
                    val request = picasso.load(android.net.Uri.parse(uri))
                    var h = displayMetrics.heightPixels
                    val w = displayMetrics.widthPixels
                    // Portrait screens fix the height and landscape screens fix the width, and the
                    // 0 lets Picasso keep the aspect ratio; e.g. a 1080x2400 screen resizes the
                    // cover to height 2400.
                    val request2 = if (h > w) {
                        request.resize(0, h)
                    } else {
                        request.resize(w, 0)
                    }
                    request2.getBitmapSafe()
                }
                isLoading.value = false
                bitmapLiveData.dispatch(bitmap)
            }
            return
        }
        // Local decoding only runs for items whose info is present.
        if (item.info == null) return
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                loadBitmap(item)
            }
            isLoading.value = false
            bitmapLiveData.dispatch(bitmap)
        }
    }

    private fun startDownload(item: LandscapeItem) {
        // Only one download may be pending; a second remote loadPhoto before the first finishes
        // throws IllegalStateException.
        check(downloadTask == null)
        val task = LandscapeServer.createFileDownloadTask(item.uri, "photo.jpg")
        task.onFinishSignal.add(fromLambda {
            isLoading.value = false
            downloadTask = null
            if (task.isSuccess) {
                // A successful task must have a local file url, and loadIntoCard decodes that file
                // with Picasso.
                val uri = checkNotNull(task.localUrl)
                loadIntoCard(uri)
            } else {
                bitmapLiveData.dispatch(null)
            }
        })
        task.start()
        downloadTask = task
    }

    /**
     * Decodes the archive photo, then applies the manifest default view rotation; e.g. a rotation
     * of 90 turns an 800x600 bitmap into 600x800. The unrotated bitmap is recycled once the
     * rotated copy exists.
     */
    private fun loadBitmap(item: LandscapeItem): Bitmap? {
        var bitmap = loadFromUri(item.uri) ?: return null
        val defaultView = item.info?.manifest?.defaultView
        val rotation = defaultView?.rotation ?: 0
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val newBitmap =
                Bitmap.createBitmap(bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    false)
            bitmap.recycle()
            bitmap = newBitmap
        }
        return bitmap
    }

    private fun loadFromUri(uri: String): Bitmap? {
        // Content uris are read through a stream provider for the photo.jpg entry; any other uri
        // is treated as the path of a zip file on disk.
        if (uri.startsWith("content://")) {
            val stream = StreamHelper.openStream(context, Uri.parse(uri)) ?: return null
            val zip = ZipInputStream(stream)
            val streamProvider = UriStreamProvider(context, Uri.parse(uri), "photo.jpg")
            val bitmap = decodeFromProvider(streamProvider)
            zip.close()
            return bitmap
        }
        val path = uri.replace("file://", "")
        // A missing file yields null, and so does an archive without a photo.jpg entry.
        if (!File(path).exists()) return null
        val zip = ZipFile(path)
        val entry = zip.getEntry("photo.jpg") ?: return null
        val bitmap = decodeZipEntry(zip, entry)
        zip.close()
        return bitmap
    }

    /**
     * Resets the stream to its mark, or reopens the zip entry
     * if the reset fails.
     */
    @Throws(IOException::class)
    private fun resetStream(stream: InputStream, zipFile: ZipFile, entry: ZipEntry): InputStream {
        try {
            stream.reset()
            return stream
        } catch (e: IOException) {
            FileText.closeQuietly(stream)
        }
        return zipFile.getInputStream(entry)
    }

    @Throws(IOException::class)
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var inputStream: InputStream = zipFile.getInputStream(zipEntry)

        // getting width, height
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // A bounds-only decode consumes part of the stream, so a mark-capable stream is needed to
        // rewind. The mark limit is 1 shl 20 bytes, so if reading the header goes past it, reset
        // fails and resetStream reopens the entry.
        inputStream = if (inputStream.markSupported()) inputStream else BufferedInputStream(inputStream)
        inputStream.mark(1 shl 20)
        BitmapFactory.decodeStream(inputStream, null, options)
        var dimensions = ScreenSize.getPixels(AppContext.get().androidApp)
        val viewWidth = dimensions[0]
        val viewHeight = dimensions[1]
        val width = options.outWidth
        val height = options.outHeight

        // decoding bitmap
        options = BitmapFactory.Options()
        // The scale is the image's long side over the screen's short side; e.g. 4000x3000 on a
        // 1080x1920 screen gives 3.70, which is floored to 3 before toPowerOfTwo.
        val scale = kotlin.math.max(width, height) / kotlin.math.min(viewWidth, viewHeight).toDouble()
        val sampleSize = SampleSizeUtils.toPowerOfTwo(kotlin.math.floor(scale).roundToInt())
        options.inSampleSize = sampleSize
        val stream = resetStream(inputStream, zipFile, zipEntry)
        // An OutOfMemoryError during the full decode is turned into IOException, which matches the
        // declared failure type.
        val bitmap = try {
            BitmapFactory.decodeStream(stream, null, options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) return null

        // rotating bitmap, according to EXIF Orientation attribute.
        val stream2 = resetStream(stream, zipFile, zipEntry)
        val ori = ExifReader.readOrientation(stream2)
        FileText.closeQuietly(stream2)
        return BitmapRotator.rotate(bitmap, ori)
    }

    @Throws(IOException::class)
    fun decodeFromProvider(streamProvider: StreamProvider): Bitmap? {
        val stream = checkNotNull(streamProvider.open())
        // The whole entry is buffered in memory so both decodes and the EXIF read start from the
        // first byte without reopening the provider.
        val data = FileText.readBytes(stream)

        // getting width, height
        var options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        var dimensions = ScreenSize.getPixels(AppContext.get().androidApp)
        val viewWidth = dimensions[0]
        val viewHeight = dimensions[1]
        val width = options.outWidth
        val height = options.outHeight

        // decoding bitmap
        options = BitmapFactory.Options()
        // Same sampling rule as decodeZipEntry: the long image side over the short screen side,
        // floored, then passed through toPowerOfTwo.
        val scale = kotlin.math.max(width, height) / kotlin.math.min(viewWidth, viewHeight).toDouble()
        val sampleSize = SampleSizeUtils.toPowerOfTwo(kotlin.math.floor(scale).roundToInt())
        options.inSampleSize = sampleSize
        val bitmap = try {
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) return null

        // rotating bitmap, according to EXIF Orientation attribute.
        val stream2 = ByteArrayInputStream(data)
        val ori = ExifReader.readOrientation(stream2)
        return BitmapRotator.rotate(bitmap, ori)
    }

    /**
     * By the time this runs, the download finish handler has already set isLoading to false.
     */
    private fun loadIntoCard(uri: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val requestCreator = Picasso.get().load(uri)
                requestCreator.getBitmapSafe()
            }
            bitmapLiveData.dispatch(bitmap)
        }
    }

    companion object CoverUri {
        /**
         * Maps the item uri to its short native id and builds the server's cover download uri for
         * that id.
         */
        fun coverUrl(item: LandscapeItem): String {
            val id = NativeLandscapeIds.findShortId(item.uri)
            return LandscapeServer.createNativeLandscapeCoverDownloadUri(id)
        }
    }

}
