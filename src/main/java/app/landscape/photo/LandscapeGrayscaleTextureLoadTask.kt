/*
 * Loads one landscape photo into a texture on a coroutine, and retries the decode at a doubled
 * sample size after out-of-memory errors. doInit and doRetry both call startLoading, which adds a
 * no-op child task and launches loadPhoto; that run ends in finishLoading or reportError, and both
 * post back through threadController. loadedBitmap is recycled after each attempt. sampledBitmap
 * waits until doFinish hands it to the texture, or until a cancel or an error recycles it.
 */
package app.landscape.photo

import app.common.DebugFlags
import app.diagnostics.CrashReporter
import rs.lib.android.bitmap.AndroidBitmapData as Bitmap
import app.locale.Localizer
import app.landscape.source.LandscapeResourceLoader as PhotoFile
import rs.lib.mp.RsError
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeGrayscaleTextureLoadTask : PixiTextureTask {
    private val bitmapTexture: MpTexture

    var initialSampleSize = 0

    private val fileName: String
    private val landscapeInfo: LandscapeInfo
    /**
     * Set from getSampleSize and doubled after each failed attempt; on success it becomes
     * requiredTexture.maxSize.
     */
    private var sampleSize = 0

    private var loadedBitmap: Bitmap? = null
    private var sampledBitmap: Bitmap? = null

    private var photoFile: PhotoFile? = null
    /**
     * Added as a child in startLoading; finishLoading marks it done on success.
     */
    private var manualTask = NoopTask()

    constructor(bitmapTexture: MpTexture, landscapeInfo: LandscapeInfo, fileName: String) : super() {
        this.bitmapTexture = bitmapTexture
        this.landscapeInfo = landscapeInfo
        this.fileName = fileName
        texture = bitmapTexture
        name =
            "LandscapeGrayscaleTextureLoadTask, url=${landscapeInfo.id}/$fileName"
        manualTask.name = "manual for $name"
        bitmapTexture.name = name
        // Lets a failed load be retried, and doRetry then reruns startLoading with the same file.
        userCanRetryAfterError = true
    }

    private fun startLoading() {
        add(manualTask)
        manualTask.start()
        startNewCoroutineTask { loadPhoto() }
    }

    private fun loadPhoto() {
        val landscapeId = checkNotNull(landscapeInfo.id)
        photoFile = try {
            PhotoFile(landscapeInfo)
        } catch (e: RsError) {
            reportError(e.message)
            return
        }
        if (!photoFile!!.exists2(fileName)) {
            reportError("File not found, name=$fileName")
            return
        }

        sampleSize = photoFile!!.getSampleSize(fileName)
        // Retry with a doubled sample size while decoding runs out of memory
        while (sampleSize <= 16) {
            try {
                loadedBitmap = decodeBitmap()
                // A null bitmap is logged with the landscape id and file name, and fails the load
                // without trying a larger sample size.
                if (loadedBitmap == null) {
                    CrashReporter.setStringKey("landscapeId", landscapeId)
                    CrashReporter.setStringKey("fileName", fileName)
                    CrashReporter.recordException(IllegalStateException("Can't load landscape image"))

                    reportError("Can't load landscape")
                    return
                }
                if (loadedBitmap!!.isRecycled) {
                    CrashReporter.setStringKey("landscapeId", landscapeId)
                    CrashReporter.setBooleanKey("cancelled", isCancelled())
                    CrashReporter.setBooleanKey("disposed", isDisposed())
                    CrashReporter.recordException(IllegalStateException("Bitmap recycled"))
                    return
                }
                // Format 5 is copied as it is; any other format goes through toGrayscale(0).
                sampledBitmap = if (loadedBitmap!!.format == 5) {
                    loadedBitmap!!.copy()
                } else {
                    loadedBitmap!!.toGrayscale(0)
                }
                break
            } catch (e: RsError) {
                if (e.errorId != "outOfMemory") {
                    reportError(e.message)
                }
            } finally {
                // finally also runs after break and return, so loadedBitmap is recycled after
                // every attempt, whether it succeeded or failed.
                disposeLoadedBitmap()
            }
            // Starting from 4, attempts run at 4, 8 and 16. A failure at 16 doubles the size to
            // 32, which ends the loop and reports an error.
            sampleSize *= 2
        }
        if (sampleSize > 16) {
            reportError("Sample size greater than 16")
        } else {
            finishLoading()
        }
    }

    private fun decodeBitmap(): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val data = photoFile?.readBytes(fileName) ?: return null
            bitmap = Bitmap()
            bitmap.decode(data)
            // Scales by the sample size with integer division; a 4000x3000 image at sampleSize 4
            // becomes 1000x750.
            bitmap.resize(bitmap.width / sampleSize, bitmap.height / sampleSize, 0)
            return bitmap
        } catch (e: RsError) {
            // Out of memory after allocation recycles the partial bitmap and rethrows, so
            // loadPhoto retries with a larger sample size.
            if (bitmap == null || e.errorId != "outOfMemory") throw e
            bitmap.recycle()
            CrashReporter.setStringKey("landscapeId", landscapeInfo.id)
            CrashReporter.recordException(e)
            throw e
        } finally {
            // Runs on every path, including the early return and the rethrows, so the file is
            // closed after each attempt.
            photoFile?.close()
        }
    }

    private fun finishLoading() {
        if (threadController.isDisposed()) return
        threadController.post {
            // A cancel or an error recorded in the meantime wins over success, and the bitmaps are
            // recycled instead of being kept for doFinish.
            if (isCancelled() || error != null) {
                disposeSampledBitmap()
                disposeLoadedBitmap()
            } else {
                DebugFlags.loadTaskCount = DebugFlags.loadTaskCount - 1L
                manualTask.done()
            }
        }
    }

    private fun disposeLoadedBitmap() {
        if (loadedBitmap != null) {
            loadedBitmap!!.recycle()
            loadedBitmap = null
        }
    }

    private fun disposeSampledBitmap() {
        if (sampledBitmap != null) {
            sampledBitmap!!.recycle()
            sampledBitmap = null
        }
    }

    private fun reportError(reason: String?) {
        threadController.post {
            // Same guard as in finishLoading; the load counter is lowered only on the path that
            // finishes the task.
            if (isCancelled() || error != null) {
                disposeSampledBitmap()
                disposeLoadedBitmap()
            } else {
                DebugFlags.loadTaskCount = DebugFlags.loadTaskCount - 1L
                errorFinish(RsError("error", Localizer.translate("Landscape load error"), reason))
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // After the base finish, a successful task passes sampledBitmap to bitmapTexture and
        // clears the field, so the texture now owns the bitmap and the dispose methods here no
        // longer recycle it.
        if (sampledBitmap != null && !isCancelled() && error == null) {
            bitmapTexture.source = sampledBitmap ?: error("Required value was null.")
            requiredTexture.maxSize = sampleSize
            sampledBitmap = null
        }
    }

    override fun doInit() {
        startLoading()
    }

    override fun doRetry(retry: Boolean) {
        startLoading()
    }

    /**
     * Builds a fresh task for the same texture and file each time, and passes this factory's
     * sampleSize as initialSampleSize.
     */
    class LoadTaskFactory(
        private val texture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : Factory() {
        var sampleSize = 0

        override fun create(): PixiTextureTask {
            val task = LandscapeGrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            task.initialSampleSize = sampleSize
            return task
        }
    }
}
