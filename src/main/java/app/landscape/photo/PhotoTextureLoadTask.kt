/*
 * Loads a landscape's photo and mask images on a background coroutine, composites them into one
 * bitmap and gives it to the task's texture when the task finishes. doInit and doRetry start
 * loadBitmaps, which opens a LandscapeResourceLoader, decodes the photo and then the mask through
 * loadSample, and decodes again with a doubled sample size after an out-of-memory error.
 * renderLandscapeBitmap merges the mask into the photo. The result stays in photoBitmap until
 * doFinish moves it into the texture. failLoading and scheduleRelease post to the main thread to
 * end the task with an error or to recycle the bitmap when the task did not succeed.
 */
package app.landscape.photo

import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import bitmap.AbstractBitmapData as Bitmap
import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.pixi.ImageDecoder
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask
import rs.lib.mp.task.TaskEvent
import app.landscape.source.LandscapeResourceLoader
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(texture: MpTexture, private val landscapeViewInfo: LandscapeViewInfo) : PixiTextureTask() {
    private var clearPixels: Boolean = false
    private var photoBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    private var useMask: Boolean = false
    private var photoFile: LandscapeResourceLoader? = null
    private var sampleSize = 0
    /**
     * Copied onto the rendered bitmap's fillColor; Factory sets it to 0 for the night view id.
     */
    private var fillColor: Long = 0xFFFFFFL

    init {
        this.texture = texture
        name = "PhotoTextureLoadTask, url=${landscapeViewInfo.landscapeInfo.id}"
        texture.name = name
        isUserCanRetryAfterError = true
    }

    private fun renderLandscapeBitmap(photo: Bitmap, mask: Bitmap): Bitmap {
        val landscapeLocalPath = landscapeViewInfo.landscapeInfo.localPath
        // The mask is resized to the photo's size next, so a photo without positive dimensions
        // stops here.
        if (photo.width <= 0 || photo.height <= 0) {
            throw IllegalStateException("Unexpected bitmap dimensions, width=${photo.width}, height=${photo.height}, landscapeLocalPath=$landscapeLocalPath")
        }
        mask.setSize(photo.width, photo.height, 0)
        val blurRadiusUnit = landscapeViewInfo.manifest.maskBlurRadius
        if (!blurRadiusUnit.isNaN() && blurRadiusUnit > 0) {
            // Example: a manifest value of 0.5 gives 0.5 * 24 + 1 = 13, which toInt keeps as 13.
            // NaN, zero or negative values skip the blur.
            val blurRadius = blurRadiusUnit * 24 + 1
            val blurScale = landscapeViewInfo.manifest.maskBlurScale
            Log2.log("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=$blurRadius, scale=$blurScale")

            mask.blur(blurRadius.toInt(), blurScale, 3)
        }
        if (useMask) {
            // The snapshot is taken after the blur and before the mask is cleared, so
            // getMaskBitmap only has a mask if setUseMask(true) was called before loading.
            maskBitmap = mask.snapshot()
        }
        mask.clear()
        photo.blend(mask, 3, 3)
        // The mask is recycled here, so callers must not use it after this method returns.
        mask.recycle()
        val bitmap: Bitmap = photo
        if (landscapeViewInfo.manifest.isOutlineBlurRequired) {
            // With the outline the photo argument is recycled and the copy is returned, so callers
            // must keep the returned bitmap and not the argument.
            val bitmap2 = photo.copy()
            bitmap2.outline(2f)
            bitmap2.drawOver(photo, 1)
            photo.recycle()
            return bitmap2
        }
        return bitmap
    }

    private fun loadBitmaps() {
        var maskBitmap: Bitmap? = null
        val id = landscapeViewInfo.id
        val photoFileName: String
        val maskFileName: String
        // With an id the names get a prefix, e.g. id "winter" reads "winter_photo.jpg" and
        // "winter_mask.png".
        if (id != null) {
            photoFileName = "${id}_photo.jpg"
            maskFileName = "${id}_mask.png"
        } else {
            photoFileName = "photo.jpg"
            maskFileName = "mask.png"
        }
        val photoFile: LandscapeResourceLoader
        try {
            photoFile = LandscapeResourceLoader(landscapeViewInfo.landscapeInfo)
            this.photoFile = photoFile
        } catch (e: RsError) {
            // A loader that cannot be built ends the task through failLoading before any decoding.
            failLoading(e.message)
            return
        }

        sampleSize = photoFile.getSampleSize(photoFileName)
        // On out-of-memory the bitmaps are decoded again with a doubled sample size
        while (sampleSize <= 16) {
            try {
                val photoBitmap = loadSample(photoFileName, sampleSize)
                this.photoBitmap = photoBitmap
                if (photoBitmap == null) {
                    val t = IllegalStateException("Can't load bitmap")
                    CrashReporter.instance.recordException(t)
                    failLoading("Can't load landscape")
                    return
                }
                // The mask's sample size comes from the loader, based on the decoded photo's width
                // and height.
                maskBitmap = loadSample(maskFileName, photoFile.calculateSampleSize(maskFileName, photoBitmap.width, photoBitmap.height))
                if (maskBitmap == null) {
                    // Without a mask the loop ends and the undecorated photo stays in photoBitmap.
                    break
                }
                Log2.log("Photo w=${photoBitmap.width} h=${photoBitmap.height}")
                Log2.log("Mask w=${maskBitmap.width} h=${maskBitmap.height}")
                val bitmap = renderLandscapeBitmap(photoBitmap, maskBitmap)
                bitmap.fillColor = fillColor
                this.photoBitmap = bitmap
                break
            } catch (e: RsError) {
                // Example: starting at 4, repeated out-of-memory errors try 8 and then 16; the
                // step to 32 ends the loop. Any other error fails the task.
                if (e.errorId == "outOfMemory") {
                    this.photoBitmap?.recycle()
                    maskBitmap?.recycle()
                    sampleSize *= 2
                    continue
                }
                failLoading(e.message)
                return
            }
        }
        // Only reached above 16 once every allowed sample size has run out of memory.
        if (sampleSize > 16) {
            failLoading("Sample size greater than 16")
            return
        }
        if (photoBitmap == null) {
            CrashReporter.instance.setIntKey("sampleSize", sampleSize)
            throw IllegalStateException("photo is null")
        }
        // Zeroes width * channels entries from the start of pixelData, e.g. width 1000 with 4
        // channels clears 4000 entries.
        if (clearPixels){
            val photo: Bitmap = checkNotNull(photoBitmap)
            val data = checkNotNull(photo.pixelData)
            val size = photo.width * photo.channels
            for (i in 0 until size) {
                data[i] = 0
            }
        }
        scheduleRelease()
    }

    private fun scheduleRelease() {
        // On the main thread the bitmap is released only if the task already finished
        // unsuccessfully. Otherwise the check is posted to the main thread, which also decrements
        // DebugFlags.pendingCount.
        if (threadController.isMainThread()) {
            if (isFinished && !isSuccess) {
                Log2.log("release bitmap because disposing and not-success")
                releaseBitmap()
            }
            return
        }
        threadController.post {
            DebugFlags.pendingCount--
            if (isFinished && (!isSuccess || isCancelled || error != null)) {
                Log2.log("release bitmap because not-success")
                releaseBitmap()
            }
        }
    }

    /**
     * Returns null when the loader gives no bytes. Decoded bitmaps are limited to 2880 by
     * limitSize. A failure other than out-of-memory also deletes the loader's last file, and the
     * loader is closed on every call.
     */
    private fun loadSample(fileName: String, sampleSize: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            try {
                var bytes = photoFile?.readBytes(fileName)
                if (bytes == null) return null
                bitmap = ImageDecoder.decodeBitmap(bytes, sampleSize)
                bitmap.limitSize(2880)
                return bitmap
            } catch (e: RsError) {
                if (e.errorId == "outOfMemory") {
                    bitmap?.recycle()
                    throw e
                }
                bitmap?.recycle()
                photoFile?.deleteLastFile()
                throw e
            }
        } finally {
            photoFile?.close();
        }
    }

    private fun releaseBitmap() {
        photoBitmap?.recycle()
        this.photoBitmap = null
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Only a successful, uncancelled finish hands the bitmap to the texture. Clearing the
        // field afterwards keeps releaseBitmap from recycling the texture's source.
        if (photoBitmap != null && !isCancelled && error == null) {
            val texture = this.texture as MpTexture
            texture.source = checkNotNull(photoBitmap)
            texture.maxSize = sampleSize
            photoBitmap = null
        }
    }

    override fun doInit() {
        // The renderer is preloaded on the calling thread before decoding starts on a coroutine.
        stage.landscape.view.getRenderer().preload();
        startNewCoroutineTask { this.loadBitmaps() }
    }

    private fun failLoading(error: String?) {
        threadController.post {
            // Posted to the main thread, so the error finish and the release happen there even
            // when loading fails on the coroutine.
            DebugFlags.pendingCount--
            errorFinish(RsError("error", Localizer.translate("Landscape load error"), error))
            releaseBitmap()
        }
    }

    override fun doRetry(max: Boolean) {
        startNewCoroutineTask { this.loadBitmaps() }
    }

    /**
     * Each create builds a new task. Night views get a fill color of 0, and the clearPixels flag
     * is copied onto the task.
     */
    class Factory(private val texture: MpTexture, private val landscapeViewInfo: LandscapeViewInfo): PixiTextureTask.Factory() {
        private var clearPixels: Boolean = false

        override fun create(): PixiTextureTask {
            val result = PhotoTextureLoadTask(texture, landscapeViewInfo)
            if (LandscapeViewInfo.ID_NIGHT == landscapeViewInfo.id) {
                result.setFillColor(0L)
            }
            result.clearPixels = clearPixels
            return result
        }

        fun setClearPixels(value: Boolean) {
            clearPixels = value
        }
    }

    fun getMaskBitmap(): Bitmap? {
        return maskBitmap
    }

    fun setUseMask(value: Boolean) {
        useMask = value
    }

    fun setFillColor(value: Long) {
        fillColor = value
    }

    companion object
}
