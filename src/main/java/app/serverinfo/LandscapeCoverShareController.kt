/*
 * Builds a share chooser for a landscape. It prepares a JPEG cover in the external cache's share
 * folder, turns it into a content URI, picks a download link and hands the chooser to
 * onShareIntent. shareAsync runs everything in a main-thread coroutine and moves file work onto
 * the IO dispatcher. Native landscapes use a cached high-resolution cover or the bundled asset;
 * remote ones use a downscaled copy of their local photo. The host sets the callbacks before
 * calling shareAsync and calls release to drop them and cancel the running job.
 */
package app.serverinfo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.common.Log2
import app.dialogs.getBitmapSafe
import app.diagnostics.CrashReporter
import app.globals.AppServices
import app.globals.DynamicLinks
import app.pritavan.LandscapeItem
import actionmenu.CoverImageLoader
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.locale.Localizer
import rs.lib.mp.file.FileText
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

class LandscapeCoverShareController(private val context: Context) {
    /**
     * With SupervisorJob, a failing share coroutine does not cancel the scope itself; the Main
     * dispatcher makes every callback run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var shareJob: Job? = null
    @JvmField
    var onLinkReady: ((String?) -> Unit)? = null
    @JvmField
    var onShareIntent: ((Intent) -> Unit)? = null
    // true - loading started
    // false - loading complete
    @JvmField
    var onLoadingChanged: ((Boolean) -> Unit)? = null

    /**
     * Callbacks are cleared first, so a job that is still finishing reports nothing; the scope
     * stays usable for later shareAsync calls.
     */
    fun release() {
        onLinkReady = null
        onLoadingChanged = null
        onShareIntent = null
        shareJob?.let {
            it.cancel()
            shareJob = null
        }
    }

    fun shareAsync(landscapeItem: LandscapeItem) {
        // Each call overwrites shareJob without cancelling an earlier job, so release cancels only
        // the latest one.
        shareJob = scope.launch {
            onLoadingChanged?.invoke(true)
            val coverFile = createCoverFile(landscapeItem)
            // Loading is reported only around cover creation, not during dynamic-link resolution
            // below.
            onLoadingChanged?.invoke(false)
            val coverUri = coverFile?.let {
                try {
                    FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, it)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Log2.i("LandscapeCoverShareController", "shareAsync: error getting uri from FileProvider")
                    Log2.logSevere(t)
                    if (!it.exists()) {
                        CrashReporter.setStringKey("cover_file", it.absolutePath)
                        CrashReporter.recordException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        onLinkReady?.invoke("Failed to find configured root")
                    }
                    null
                }
            }

            // Starts from the short free download URL; for any store but the one tested, a
            // resolved landscape-specific dynamic link replaces it, and a null result keeps the
            // fallback.
            var url = StoreUtil.shortDownloadFreeUrl
            if (YoModel.store != Store.HUAWEI) {
                val dynamicLink = createLinkBuilder().resolve(landscapeItem.landscapeId).await()
                if (dynamicLink != null) {
                    url = dynamicLink.toString()
                } else {
                    Log2.i("LandscapeCoverShareController", "problem preparing a dynamic link")
                }
            }
            when {
                // A cover whose URI failed matches neither branch, because onLinkReady or the
                // crash reporter already handled it.
                coverFile == null -> {
                    onLinkReady?.invoke(null)
                }
                coverUri != null -> {
                    Log2.i("LandscapeCoverShareController", "shareAsync: sending url=${url}, cover=${coverUri}")
                    // A landscape missing from the collection throws here, inside the coroutine.
                    val landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId) ?: error("Required value was null.")
                    sendShareIntent(landscapeInfo, coverUri, url)
                }
            }
            // Cleared only on normal completion; after an exception or cancellation the field is
            // left for release.
            shareJob = null
        }
    }

    /**
     * Native ids try the high-resolution cover first and fall back to the bundled asset when that
     * returns null; other ids use the remote photo. For native ids old files are cleared on the
     * calling main thread, for remote ids inside the IO block.
     */
    private suspend fun createCoverFile(landscapeItem: LandscapeItem): File? {
        return if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            clearOldFiles()
            // try to share high resolution image, fall back to the bundled low resolution one
            val highResCoverFile = withContext(Dispatchers.IO) { prepareHighResCover(landscapeItem) } ?:
                return withContext(Dispatchers.IO) { prepareLowResCover(landscapeItem) }
            return highResCoverFile
        } else {
            withContext(Dispatchers.IO) {
                clearOldFiles()
                prepareRemoteCover(landscapeItem)
            }
        }
    }

    /**
     * Deletes every file in the share folder, but only once it holds three or more entries. With
     * two cached covers both stay; when a third exists, all three go. Up to two earlier covers can
     * therefore be reused through the exists checks below.
     */
    private fun clearOldFiles() {
        val folder = getShareCacheDir()
        if (!folder.exists()) return
        val files = folder.listFiles()
        if (files == null || files.size < 3) return
        files.forEach { file -> file.delete() }
    }

    /**
     * Returns a cached <shortId>_cover.jpg if present. Otherwise it reads the landscape's
     * photo.jpg and returns it as is when it is at most 760 px tall, or saves a copy scaled to 760
     * px height with the same aspect ratio. Example: a 2000×1520 photo gives ratio 0.5 and a
     * 1000×760 cover. Null means no photo, an undecodable one, or a failed load or save.
     */
    private fun prepareRemoteCover(landscapeItem: LandscapeItem): File? {
        val shortId = LandscapeServer.parseShortId(landscapeItem.landscapeId)
        val coverFile = File(getShareCacheDir(), "${shortId}_cover.jpg")
        if (coverFile.exists()) return coverFile
        val landscapeFolder = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
        val srcFile = File(File(landscapeFolder.path), "photo.jpg")
        if (!srcFile.exists()) return null
        val opt = BitmapFactory.Options()
        // Read the image size only
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile.getAbsolutePath(), opt);
        // A bounds-only decode reports -1 dimensions when the file cannot be decoded.
        if ((opt.outWidth < 0) || (opt.outHeight < 0)) {
            return null
        }
        // Small photos are shared from the landscape folder directly, so clearOldFiles never
        // touches them.
        if (opt.outHeight <= 760) return srcFile

        val newHeight = 760
        val ratio = newHeight.toFloat() / opt.outHeight.toFloat()
        val newWidth = (opt.outWidth.toFloat() * ratio).roundToInt()
        val bitmap = getBitmapSafe(Picasso.get().load("file://" + srcFile.absolutePath)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .resize(newWidth, newHeight))
        if (bitmap == null) {
            return null
        }

        return if (saveBitmapAsJpeg(bitmap, coverFile)) coverFile else null
    }

    /**
     * Builds ACTION_SEND with a localized subject, plain text and HTML body, each carrying the
     * landscape name and url; a missing manifest name throws. With a cover URI the stream is
     * attached under the app's own MIME type; otherwise the type is text/html. NEW_TASK allows
     * starting it from a non-activity context, and the chooser is passed to onShareIntent rather
     * than started here.
     */
    private fun sendShareIntent(landscapeInfo: LandscapeInfo, coverUri: Uri?, url: String) {
        val subject = "${Localizer.get("YoWindow Weather")} | ${Localizer.get("Landscape")} | ${Localizer.get(landscapeInfo.manifest.name ?: error("Required value was null."))}"
        val plainTextMessage = "${Localizer.get("Landscape")} \"${Localizer.get(landscapeInfo.manifest.name ?: error("Required value was null."))}\" $url\n#${Localizer.get("YoWindow Weather")}\n"
        val htmlMessage = """
            <a href="${url}">${Localizer.get("Landscape")} "${Localizer.get(landscapeInfo.manifest.name ?: error("Required value was null."))}"</a>
#${Localizer.get("YoWindow Weather")}
            <br/>
            """.trimIndent()
        val intent = Intent().apply {
            action = android.content.Intent.ACTION_SEND
            putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
            putExtra(android.content.Intent.EXTRA_TEXT, plainTextMessage)
            putExtra(android.content.Intent.EXTRA_HTML_TEXT, htmlMessage)
            if (coverUri != null) {
                setType("application/yowindow")
                putExtra(android.content.Intent.EXTRA_STREAM, coverUri)
            } else {
                setType("text/html")
            }

            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val shareIntent = Intent.createChooser(intent, Localizer.get("Share"))
        onShareIntent?.invoke(shareIntent)
    }

    /**
     * Copies the bundled asset landscape/cover/<shortId>.jpg into the share folder as
     * <shortId>_cover_lr.jpg and reuses an existing copy. The _lr suffix keeps it apart from the
     * high-resolution file of the same id. Returns null when the copy fails.
     */
    private fun prepareLowResCover(landscapeItem: LandscapeItem): File? {
        val shortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
        val stream = context.assets.open("landscape/cover/$shortId.jpg")
        val coverFile = File(getShareCacheDir(), "${shortId}_cover_lr.jpg")
        if(coverFile.exists()) return coverFile
        if (!FileText.writeStreamToFile(stream, getShareCacheDir(), coverFile.name)) {
            Log2.i("LandscapeCoverShareController", "problem saving file " + coverFile.name)
            return null
        }
        return coverFile
    }

    /**
     * Reuses <shortId>_cover.jpg if it exists, otherwise saves the image from the cover URL; a
     * null result sends createCoverFile to the low-resolution asset.
     */
    private fun prepareHighResCover(landscapeItem: LandscapeItem): File? {
        val shortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
        // Create the child output file
        val coverFile = File(getShareCacheDir(), "${shortId}_cover.jpg")
        if(coverFile.exists()) return coverFile
        // generate file
        val uri = CoverImageLoader.coverUrl(landscapeItem)
        Log2.i("LandscapeCoverShareController", "prepareHighResCoverFile: uri=$uri")
        return if (downloadCover(uri, coverFile)) coverFile else null
    }

    /**
     * With NetworkPolicy.OFFLINE, Picasso serves the URL only from its disk cache, so this
     * succeeds only for a cover loaded earlier; a null bitmap or failed save gives false.
     */
    private fun downloadCover(url: String, file: File): Boolean {

        val bitmap = getBitmapSafe(Picasso.get().load(url)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        ) ?: return false
        val res = saveBitmapAsJpeg(bitmap, file)
        if (!res) {
            Log2.i("LandscapeCoverShareController", "problem saving file " + file.name)
            return false
        }
        return res
    }

    /**
     * Compresses at JPEG quality 60 into memory, creating the share folder first, then writes the
     * bytes into the file's parent folder. The bitmap is recycled right after compressing, so
     * callers must not use it afterwards, even when false is returned.
     */
    private fun saveBitmapAsJpeg(bitmap: Bitmap, file: File): Boolean {
        getShareCacheDir().mkdirs()
        val bos = ByteArrayOutputStream();
        val res = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos)
        bitmap.recycle()
        bos.flush();
        if (!res) {
            return false
        }
        val stream = ByteArrayInputStream(bos.toByteArray())
        if (!FileText.writeStreamToFile(stream, checkNotNull(file.parentFile), file.name)) {
            return false
        }
        stream.close()
        bos.close()
        return true
    }

    /**
     * Every cached cover and every clearOldFiles pass uses this folder; getUriForFile succeeds
     * only if the FileProvider authority exposes it.
     */
    private fun getShareCacheDir() = File(context.externalCacheDir, "share")

    private fun createLinkBuilder(): DynamicLinks = AppServices.dynamicLinks
}
