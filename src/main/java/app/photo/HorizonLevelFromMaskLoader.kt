/*
 * Finds the horizon in a photo's mask bitmap on a background dispatcher and stores it in the
 * landscape's default view. doRun scans sampled rows or columns for the extreme nonzero mask pixel
 * in the direction set by the view's rotation, and keeps that pixel in detectedHorizon. doFinish
 * turns the pixel into a level scaled by photoData.scale, writes it to a copy of the manifest and
 * applies it. With no mask or no hit, half the photo height is used instead, unless a level is
 * already set.
 */
package app.photo

import android.graphics.Point
import app.common.Log2
import app.common.App
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import photo.PhotoData as WidgetConfig

class HorizonLevelFromMaskLoader(private val photoData: WidgetConfig): CoroutineTask(App.backgroundDispatcher) {
    /**
     * Handed from doRun to doFinish as (column, row) of the chosen mask pixel; null when there is
     * no mask or no nonzero pixel was found.
     */
    private var detectedHorizon: Point? = null

    private fun detectHorizonLevel(): Point? {
        if (photoData.mask == null) return null
        Log2.log(TAG, "detectHorizonLevel:")

        // detect horizon level from the mask image
        val mask = checkNotNull(photoData.mask)
        val w = mask.width
        var h = mask.height
        val area = w * h
        // Copies the whole mask into a row-major array, so pixel (col, row) sits at row * w + col.
        val pixels = IntArray(area)
        mask.getPixels(pixels, 0, w, 0, 0, w, h)
        var iteration = 0
        var dx: Int
        var dy = 0
        val level = Point()
        var horizonDetected = false
        // Samples every tenth column for rotations 0 and 180; for 90 and 270 it samples every
        // tenth row instead. Example: w = 100 gives columns 0, 10, …, 90.
        dx = w / 10
        if (rotation / 90 % 2 != 0) {
            dy = h / 10
            dx = 1
        }
        // Scans each sampled row leftwards from the right edge; startX moves to each hit, so later
        // rows only accept pixels further right and the rightmost hit wins.
        if (rotation == 90) {
            var startX = 0
            var x = 0
            while (x < h) {
                var i = w - 1
                while (i >= startX + 1) {
                    iteration++
                    if (pixels[x * w + i] != 0) {
                        level.y = x
                        level.x = i
                        horizonDetected = true
                        startX = i
                        break
                    }
                    if (level.x == 0 || level.x != i) {
                        i--
                    } else {
                        break
                    }
                }
                x += dy
            }
        } else if (rotation == 180) {
            // Scans each sampled column downward from the top; h shrinks to each hit row, so the
            // topmost hit wins.
            var y = 0
            while (y < w) {
                var x = 0
                while (x < h) {
                    iteration++
                    if (pixels[x * w + y] != 0) {
                        level.y = x
                        level.x = y
                        horizonDetected = true
                        h = x
                        break
                    }
                    if (level.y == 0 || level.y != x) {
                        x++
                    } else {
                        break
                    }
                }
                y += dx
            }
        } else if (rotation == 270) {
            // Scans each sampled row rightwards from the left edge; endX shrinks to each hit, so
            // the leftmost hit wins.
            var endX = w
            var x = 0
            while (x < h) {
                var i = 0
                while (i < endX) {
                    iteration++
                    if (pixels[x * w + i] != 0) {
                        level.y = x
                        level.x = i
                        horizonDetected = true
                        endX = i
                        break
                    }
                    if (level.x == 0 || level.x != i) {
                        i++
                    } else {
                        break
                    }
                }
                x += dy
            }
        } else {
            // Rotation 0 and any other value: scans each sampled column upward from the bottom. A
            // hit at row 30 in column 0 limits column 10 to rows 49 down to 31, so the lowest hit
            // wins.
            var startX = 0
            var y = 0
            while (y < w) {
                var i = h - 1
                while (i >= startX + 1) {
                    iteration++
                    if (pixels[i * w + y] != 0) {
                        level.y = i
                        level.x = y
                        horizonDetected = true
                        startX = i
                        break
                    }
                    if (level.y == 0 || level.y != i) {
                        i--
                    } else {
                        break
                    }
                }
                y += dx
            }
        }
        // iteration counts pixel reads and is logged against area, the cost of a full scan.
        Log2.log(TAG, "detectHorizonLevel: horizonDetected=%b, iterations=%d instead of %d".format(horizonDetected, iteration, area))
        if (!horizonDetected) return null
        return level
    }

    private val rotation: Int
        get() = checkNotNull(photoData.landscapeInfo).manifest.defaultView.rotation

    override fun doRun() {
        detectedHorizon = detectHorizonLevel()
        Log2.log(TAG, "loadInBackground: detected=%b".format(detectedHorizon != null))
    }

    override fun doFinish(finishEvent: TaskEvent) {
        val detectedHorizon = detectedHorizon
        // With no detection, the level becomes half the photo height times scale, for example 301
        // / 2 = 150 before scaling. It is written into the current manifest only when the default
        // view has no level yet.
        if (detectedHorizon == null) {
            checkNotNull(photoData.landscapeInfo).manifest.defaultView.let { view ->
                if (!view.isHorizonLevelSet) {
                    view.horizonLevel = checkNotNull(photoData.photo).height / 2 * photoData.scale
                }
            }
            return
        }
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        // Edits a copy of the manifest, then publishes it through setManifest and apply.
        landscapeInfo.manifest.copy().let { lsData ->
            lsData.defaultView.apply {
                // The default y * scale applies to rotation 0; the when overrides it for 90, 180
                // and 270. Example for 180 with mask height 200 and hit row 50: (200 - 49) *
                // scale.
                horizonLevel = detectedHorizon.y * photoData.scale
                val mask = checkNotNull(photoData.mask)
                val maskWidth = mask.width
                val maskHeight = mask.height
                when (this@HorizonLevelFromMaskLoader.rotation) {
                    90 -> horizonLevel = (detectedHorizon.x + 1).coerceAtMost(maskWidth - 1) * photoData.scale
                    180 -> horizonLevel = (maskHeight - (detectedHorizon.y - 1).coerceAtLeast(0)) * photoData.scale
                    270 -> horizonLevel = (maskWidth - (detectedHorizon.x - 1).coerceAtLeast(0)) * photoData.scale
                }
            }
            landscapeInfo.setManifest(lsData)
            landscapeInfo.apply()
        }
    }

    companion object {
        private const val TAG = "HorizonLevelFromMaskLoader"
    }
}
