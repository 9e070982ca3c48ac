/*
 * Loads a landscape photo together with its optional depth map, parallax map and water mask into
 * textures, running each load as a child task of one composite task. doStart queues the child
 * tasks in order: first, for ids starting with "http", a background download of the needed files;
 * then the photo; then whichever optional maps the manifest declares. doFinish runs when they are
 * done. If the whole task was cancelled or failed, it disposes every texture. Otherwise it works
 * out the scale, mask bitmap and water mask rectangle, then posts the pixel uploads to the
 * renderer thread.
 */
package app.landscape.photo

import bitmap.AbstractBitmapData as ByteMask
import app.common.App
import app.common.LogBuffer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.task.ThreadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.DepthInfo
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.landscape.WaterConfig
import yo.lib.mp.model.landscape.WaterInfo

class PhotoLoadTask(landscapeView: PhotoLandscapeView) : CompositeTask() {
    /**
     * Mask bitmap taken from the photo texture load task.
     */
    var maskData: ByteMask? = null
        /**
         * Set in doFinish only after a successful run; on cancel or error it stays null.
         */
        private set

    /**
     * Set in doFinish to the reciprocal of the photo's maxSize: a maxSize of 2048 gives about
     * 0.000488. It stays 1 until then.
     */
    var scale: Float = 1f
        private set


    /**
     * The four textures are created in doStart, each only when its map is declared. On cancel or
     * error doFinish disposes each one and sets it back to null.
     */
    var photoLoader: MpTexture? = null
        private set

    var depthLoader: MpTexture? = null
        private set

    var parallaxLoader: MpTexture? = null
        private set

    var waterMaskLoader: MpTexture? = null
        private set


    /**
     * Kept so that doFinish can read the mask bitmap, or cancel the task if it is still running.
     * doFinish throws if this is still null, so doStart must have run first.
     */
    private var photoTask: PhotoTextureLoadTask? = null

    private val landscapeView: PhotoLandscapeView

    // Load task of the parallax map; when it fails only the parallax map is dropped
    private var parallaxTask: PixiTextureTask? = null

    /**
     * Construction fails at once when the view has no landscape, and the task name carries the
     * landscape id for logging.
     */
    init {
        this.landscapeView = landscapeView
        if (landscapeView.landscape == null) throw IllegalStateException("view.landscape is null unexpectedly")
        this.name = "PhotoLoadTask(), landscape.id=" + this.landscapeView.viewInfo.landscapeInfo.id
    }

    /**
     * Finds the bounding box of the non-zero bytes in the mask and gives it as fractions of the
     * mask size. Each of the four scans stops at the first row or column holding a non-zero byte.
     * Example: a mask 11 wide whose non-zero columns run from 2 to 8 gives left 0.2 and right 0.8,
     * so the width is 0.6. If every byte is zero, the defaults of 0 and 1 stand and the whole area
     * is returned.
     */
    fun computeMaskRect(mask: ByteMask): Rect2 {
        val pixels: ByteArray = mask.pixels ?: error("Required value was null.")
        var top = 0f
        var bottom = 1f
        var left = 0f
        var right = 1f
        var found = false
        var i = 0
        while (i < mask.height && !found) {
            var j = 0
            while (j < mask.width) {
                if (pixels[i * mask.width + j] != 0.toByte()) {
                    // Rows are normalised by height minus 1, so the last row maps to exactly 1:
                    // with height 5, row 1 gives 0.25.
                    top = i.toFloat() / (mask.height - 1).toFloat()
                    found = true
                    break
                }
                j++
            }
            i++
        }
        found = false
        i = mask.height - 1
        while (i >= 0 && !found) {
            var j = 0
            while (j < mask.width) {
                if (pixels[i * mask.width + j] != 0.toByte()) {
                    bottom = i.toFloat() / (mask.height - 1).toFloat()
                    found = true
                    break
                }
                j++
            }
            i--
        }
        found = false
        i = 0
        // The column scans walk down every row of the current column before moving to the next
        // column.
        while (i < mask.width && !found) {
            var j = 0
            while (j < mask.height) {
                if (pixels[j * mask.width + i] != 0.toByte()) {
                    left = i.toFloat() / (mask.width - 1).toFloat()
                    found = true
                    break
                }
                j++
            }
            i++
        }
        found = false
        i = mask.width - 1
        while (i >= 0 && !found) {
            var j = 0
            while (j < mask.height) {
                if (pixels[j * mask.width + i] != 0.toByte()) {
                    right = i.toFloat() / (mask.width - 1).toFloat()
                    found = true
                    break
                }
                j++
            }
            i--
        }
        // Rect2 takes a width and a height, not right and bottom edges, hence the subtractions.
        return Rect2(left, top, right - left, bottom - top)
    }

    override fun doFinish(e: TaskEvent) {
        // This is read before super.doFinish, so a missing photo task throws before any cleanup
        // starts.
        val pt = photoTask ?: throw IllegalStateException("Required value was null.")
        super.doFinish(e)
        // On cancel or error the photo, depth, parallax and water-mask textures are released. A photo task
        // that is still running is cancelled instead of having its mask bitmap recycled.
        if (this.isCancelled || this.error != null) {
            if (photoLoader != null) {
                photoLoader!!.dispose()
                photoLoader = null
            }
            if (depthLoader != null) {
                depthLoader!!.dispose()
                depthLoader = null
            }
            if (parallaxLoader != null) {
                parallaxLoader!!.dispose()
                parallaxLoader = null
            }
            if (waterMaskLoader != null) {
                waterMaskLoader!!.dispose()
                waterMaskLoader = null
            }
            if (pt.isRunning) {
                pt.cancel()
            } else {
                pt.getMaskBitmap()?.recycle()
                photoTask = null
            }
            return
        }
        // The whole task can still succeed when the parallax child fails; only that texture is
        // then dropped.
        if (parallaxTask?.error != null) {
            parallaxLoader?.dispose()
            parallaxLoader = null
        }
        val photo = photoLoader ?: throw IllegalStateException("Required value was null.")
        // photoLoader is always set in doStart, so this throws only if doFinish runs without
        // doStart.
        scale = 1.0f / photo.maxSize
        maskData = pt.getMaskBitmap()

        if (waterMaskLoader != null) {
            val mask = waterMaskLoader!!.source
            if (mask != null) {
                val water: WaterInfo = landscapeView.viewInfo.water ?: error("Required value was null.")
                // A maskRect already in the water info is kept; the bounding box is computed only
                // when none is set.
                if (water.maskRect == null) {
                    water.maskRect = computeMaskRect(mask)
                }
            }
        }

        // The upload runs later on the renderer's thread, and by then the photo may have been
        // disposed. That check guards all four uploads, not just the photo's.
        photo.manager.renderer.post {
            if (photo.disposed) return@post
            photo.uploadPixels()
            depthLoader?.uploadPixels()
            parallaxLoader?.uploadPixels()
            waterMaskLoader?.uploadPixels()
        }
    }

    override fun doStart() {
        // The constructor already checked this, but the view can lose its landscape between
        // construction and start.
        if (landscapeView.landscape == null) {
            error("myLandscapeView.landscape is null, v.isDisposed=${landscapeView.isDisposed}, v.isAttached=${landscapeView.isAttached}, v.name=${landscapeView.name}")
        }
        val landscapeInfo = landscapeView.viewInfo.landscapeInfo
        // Without a content URI, a local path is required, and the exception carries the log
        // buffer for diagnosis.
        if (!landscapeInfo.isContentUri && landscapeInfo.localPath == null) {
            val id = landscapeInfo.id
            throw RuntimeException(
                """
    myLandscapeInfo.localPath missing, url=$id, myLandscapeInfo...
    $landscapeInfo, log...
    ${LogBuffer.buffer}
""".trimIndent()
            )
        }
        val viewInfo: LandscapeViewInfo = landscapeView.viewInfo

        val id = landscapeInfo.id
        val manifest: LandscapeViewManifest = viewInfo.manifest
        val depthInfo: DepthInfo? = manifest.depthInfo
        val parallaxInfo: ParallaxInfo? = manifest.parallaxInfo
        val water: WaterConfig? = manifest.water
        // Remote landscapes must fetch their files first. The builder runs on the background
        // thread and lists only the files that the manifest's maps need.
        if (id.startsWith("http") || id.startsWith("https")) {
            val filesDownloadTask = ThreadTask(
                App.backgroundThread,
                object : TaskBuilder {
                    override fun build(): Task {
                        val group = CompositeTask()
                        // If this task has already finished by the time the builder runs, an empty
                        // group is returned and nothing is downloaded.
                        if (this@PhotoLoadTask.isFinished) {
                            return group
                        }
                        group.add(this@PhotoLoadTask.landscapeView.createFileTask("mask.png"))
                        group.add(this@PhotoLoadTask.landscapeView.createFileTask("photo.jpg"))
                        if (depthInfo != null) {
                            group.add(this@PhotoLoadTask.landscapeView.createFileTask("depth_map.jpg"))
                        }
                        if (parallaxInfo != null) {
                            // The parallax and water mask downloads are added with the flag set to
                            // true, unlike the mask and photo.
                            group.add(this@PhotoLoadTask.landscapeView.createFileTask("parallax_map.jpg"), true)
                        }
                        if (water != null) {
                            group.add(this@PhotoLoadTask.landscapeView.createFileTask("water_mask.png"), true)
                        }
                        return group
                    }
                }
            )
            filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"
            // The download is queued before any texture load, so with "successive" the loads start
            // only after the files are present.
            add(filesDownloadTask, false, "successive")

        }

        val landscapeName = landscapeInfo.manifest.name
        val photoLoader: MpTexture = MpTexture(landscapeView.renderer.textureManager, 2)
        val factory: PhotoTextureLoadTask.Factory = PhotoTextureLoadTask.Factory(photoLoader, viewInfo)
        factory.setClearPixels(true)
        photoLoader.setRenderContext(factory)
        // The factory's result is cast so that the mask can be enabled. That keeps getMaskBitmap
        // available to doFinish.
        val r = factory.create()
        r as PhotoTextureLoadTask
        r.setUseMask(true)
        photoTask = r
        photoLoader.name = "photo, landscape.name=" + landscapeName
        add(r, false, "successive")
        this.photoLoader = photoLoader

        if (depthInfo != null) {
            // When the view has an id, it is used as a prefix: id "v2" gives "v2_depth_map.jpg".
            // Otherwise the plain name is used. The parallax and water mask names follow the same
            // rule.
            val fileName = if (viewInfo.id != null) viewInfo.id + "_depth_map.jpg" else "depth_map.jpg"
            val depthTexture = MpTexture(landscapeView.renderer.textureManager, 2)
            val factory = LandscapeGrayscaleTextureLoadTask.LoadTaskFactory(depthTexture, landscapeInfo, fileName)
            val task: Task = factory.create()
            add(task, false, "successive")
            depthTexture.setRenderContext(factory)
            depthTexture.name = "depth, landscape.name=" + landscapeName
            depthLoader = depthTexture
        }

        if (parallaxInfo != null) {
            val fileName = if (viewInfo.id != null) viewInfo.id + "_parallax_map.jpg" else "parallax_map.jpg"
            val parallaxTexture = MpTexture(landscapeView.renderer.textureManager, 2)
            val factory = LandscapeGrayscaleTextureLoadTask.LoadTaskFactory(parallaxTexture, landscapeInfo, fileName)
            val t = factory.create()
            parallaxTask = t
            // This is the only child task whose reference is kept, so that doFinish can check its
            // error separately.
            add(t, true, "successive")
            parallaxTexture.setRenderContext(factory)
            parallaxTexture.name = "parallax, landscape.name=" + landscapeName
            parallaxLoader = parallaxTexture
        }

        if (water != null) {
            val fileName = if (viewInfo.id != null) viewInfo.id + "_water_mask.png" else "water_mask.png"
            val waterMaskTexture = MpTexture(landscapeView.renderer.textureManager, 2)
            val factory = LandscapeGrayscaleTextureLoadTask.LoadTaskFactory(waterMaskTexture, landscapeInfo, fileName)
            // Only the water mask sets the sample size, to 1; the depth and parallax factories
            // keep their default.
            factory.sampleSize = 1
            val t = factory.create()
            add(t, true, "successive")
            waterMaskTexture.setRenderContext(factory)
            waterMaskTexture.name = "water mask, landscape.name=" + landscapeName
            waterMaskLoader = waterMaskTexture
        }
    }
}
