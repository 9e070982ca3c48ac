/*
 * A custom View that holds the photo and its sky mask twice, as bitmaps for drawing and as
 * row-major int arrays for editing. Touches go through the inverse of the draw matrix into photo
 * pixels. The pens stamp round tips into maskPixels, and writeMask copies the result into the mask
 * bitmap. Before each stroke a snapshot of maskPixels goes on an undo stack of at most UNDO_DEPTH
 * entries, and the snapshot is dropped again if the stroke changed nothing. Select mode runs a
 * flood fill or a full scan on a worker thread and posts the result to the UI thread. There it
 * becomes the selection and its overlay only if that thread is still the current one. Nothing
 * edits until setPhotoAndMask and setTouchEnabled(true) have been called.
 */
package yo.skyeraser.core

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.editor.ImageTransform
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The sky eraser's canvas: the photo with its sky mask (opaque where the sky is cut out). The red
 * pen marks sky, the blue pen gives it back, the smart eraser marks only colours close to the one
 * the stroke began on. In the select mode (the yellow marker) a tap selects the sky's colour around
 * the tapped point (colour kill); once an area is selected, the red pen marks sky only inside it.
 */
class DrawingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    enum class BrushType { RED_PEN, BLUE_PEN, SMART_ERASER }

    interface EditCallback {
        fun clearEditListener()
    }

    interface ColorKillCallback {
        fun onColorKillFinished()
        fun onRedPathChanged()
        fun onColorKillStarted()
        fun onSelectAreaModeEnabled()
        fun onProgressEnd()
        fun onProgressStart()
        fun onNothingToUndo()
        fun onUnselectedAreaErased()
    }

    private var activity: Activity? = null
    private var editListener: EditCallback? = null
    private var colorKillCallback: ColorKillCallback? = null
    private var brushType = BrushType.RED_PEN
    private var touchEnabled = false
    /**
     * Only 90 and 270 swap width and height in updateMatrix; the value also goes to ImageTransform
     * for drawing and the result.
     */
    private var photoRotation = 0

    private var photo: Bitmap? = null
    private var mask: Bitmap? = null
    /**
     * All three arrays are width × height and row-major. originalMaskPixels is the mask as loaded,
     * which undo compares against and revert copies back.
     */
    private var photoPixels = IntArray(0)
    private var maskPixels = IntArray(0)
    private var originalMaskPixels = IntArray(0)
    /**
     * Mask snapshots taken at each stroke's start, newest last.
     */
    private val undoStack = ArrayList<IntArray>()
    private var edited = false

    /** The colour kill's selection, one byte a photo pixel (1 selected), and its yellow overlay. */
    private var selection: ByteArray? = null
    private var selectionOverlay: Bitmap? = null
    private var selectMode = false
    /**
     * Read when a colour kill starts, so a change applies from the next tap.
     */
    private var colorKillerMode = 1
    @Volatile
    private var colorKillThread: Thread? = null
    /**
     * Grows by the view-pixel length of red strokes drawn while a selection exists; dropSelection
     * resets it.
     */
    private var redPathLength = 0f

    private var strokeChanged = false
    private var strokeUnselectedErased = false
    private var strokeColor = 0
    private var lastX = 0f
    private var lastY = 0f

    private val drawMatrix = Matrix()
    private val inverseMatrix = Matrix()
    private val point = FloatArray(2)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val maskPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        // SRC_IN paints every opaque mask pixel in MASK_COLOR and leaves transparent ones
        // transparent.
        colorFilter = PorterDuffColorFilter(MASK_COLOR, PorterDuff.Mode.SRC_IN)
    }

    fun setContext(activity: Activity?) {
        this.activity = activity
    }

    fun setOnEditEventListener(listener: EditCallback?) {
        editListener = listener
    }

    fun setColorKillerUiCallback(callback: ColorKillCallback?) {
        colorKillCallback = callback
    }

    fun setBrushType(type: BrushType) {
        // Commits or drops the current stroke's undo entry before the brush changes.
        finishStrokeState()
        brushType = type
        selectMode = false
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    fun setImagePadding(left: Int, top: Int, right: Int, bottom: Int) {
        setPadding(left, top, right, bottom)
        invalidate()
    }

    fun setPhotoRotation(rotation: Int) {
        photoRotation = rotation
        invalidate()
    }

    /**
     * Takes copies of the photo and the mask (no mask: no sky yet), since the caller recycles its
     * own right after.
     */
    fun setPhotoAndMask(photo: Bitmap?, mask: Bitmap?) {
        colorKillCallback?.onProgressStart()
        val p = photo?.copy(Bitmap.Config.ARGB_8888, true)
        this.photo = p
        if (p == null) {
            this.mask = null
            photoPixels = IntArray(0)
            maskPixels = IntArray(0)
        } else {
            val w = p.width
            val h = p.height
            photoPixels = IntArray(w * h)
            p.getPixels(photoPixels, 0, w, 0, 0, w, h)
            val m = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            if (mask != null && !mask.isRecycled) {
                // Stretches a mask of any size over the whole photo rect, so the mask matches the
                // photo pixel for pixel.
                Canvas(m).drawBitmap(mask, null, Rect(0, 0, w, h), paint)
            }
            this.mask = m
            maskPixels = IntArray(w * h)
            m.getPixels(maskPixels, 0, w, 0, 0, w, h)
        }
        originalMaskPixels = maskPixels.copyOf()
        undoStack.clear()
        edited = false
        // Stopping first clears colorKillThread, so a fill still running can't install a selection
        // for the old photo.
        stopColorKill()
        dropSelection()
        colorKillCallback?.onProgressEnd()
        invalidate()
    }

    fun getPhoto(): Bitmap? = photo

    /** The mask the view edits; null once handed on with setResultMask(null). */
    fun getResultMask(): Bitmap? = mask

    fun setResultMask(mask: Bitmap?) {
        this.mask = mask
        invalidate()
    }

    fun isEdited(): Boolean = edited

    fun hasUnsavedChanges(): Boolean = edited && mask != null

    fun isBusy(): Boolean = colorKillThread != null

    /** The photo with the marked sky cut out, turned by the photo's rotation. */
    fun renderResult(): Bitmap? {
        val p = photo ?: return null
        // Without a mask, the photo is composed with an empty transparent bitmap of its size.
        val m = mask ?: return ImageTransform.compose(photoRotation, p, Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888))
        return ImageTransform.compose(photoRotation, p, m)
    }

    fun undo() {
        if (undoStack.isEmpty()) {
            colorKillCallback?.onNothingToUndo()
            return
        }
        maskPixels = undoStack.removeAt(undoStack.size - 1)
        // Recomputed by comparison, so undoing back to the loaded mask clears edited.
        edited = !maskPixels.contentEquals(originalMaskPixels)
        writeMask()
    }

    /** The mask goes back to the one loaded, and the red pen is taken up again. */
    fun revertToOriginal() {
        maskPixels = originalMaskPixels.copyOf()
        undoStack.clear()
        edited = false
        redPathLength = 0f
        brushType = BrushType.RED_PEN
        selectMode = false
        writeMask()
    }

    fun discardChanges() {
        // Unlike revertToOriginal, the brush, the select mode, the selection and the red path
        // length are kept.
        maskPixels = originalMaskPixels.copyOf()
        undoStack.clear()
        edited = false
        writeMask()
    }

    /** Ends the stroke under way, and the blue pen (recover) is taken up. */
    fun finishStroke() {
        finishStrokeState()
        brushType = BrushType.BLUE_PEN
        selectMode = false
    }

    /** Step one again: the selection is dropped and a tap selects. */
    fun clear() {
        stopColorKill()
        dropSelection()
        selectMode = true
        invalidate()
    }

    fun isColorKillActive(): Boolean = colorKillThread != null

    /** The selection under way is dropped; the selection made before stays. */
    fun stopColorKill() {
        val thread = colorKillThread ?: return
        // The field is cleared before the interrupt, so onColorKillDone discards the result even
        // if the thread finishes anyway. The mode 2 scan doesn't check the interrupt.
        colorKillThread = null
        thread.interrupt()
        colorKillCallback?.onColorKillFinished()
    }

    fun resetColorKill() {
        stopColorKill()
        dropSelection()
        selectMode = false
        invalidate()
    }

    /** 1: the tapped colour's connected area; 2: that colour anywhere in the photo. */
    fun getColorKillerMode(): Int = colorKillerMode

    fun setColorKillerMode(mode: Int) {
        colorKillerMode = mode
    }

    fun getColorKillRedPathLength(): Int = redPathLength.toInt()

    fun release() {
        stopColorKill()
        undoStack.clear()
        // Only the overlay is recycled here; the photo and mask bitmaps are only dereferenced.
        selectionOverlay?.recycle()
        selectionOverlay = null
        selection = null
        photo = null
        mask = null
        photoPixels = IntArray(0)
        maskPixels = IntArray(0)
        originalMaskPixels = IntArray(0)
        editListener = null
        colorKillCallback = null
        activity = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val p = photo ?: return
        if (p.isRecycled) return
        updateMatrix(p)
        canvas.drawBitmap(p, drawMatrix, paint)
        mask?.let { if (!it.isRecycled) canvas.drawBitmap(it, drawMatrix, maskPaint) }
        selectionOverlay?.let { canvas.drawBitmap(it, drawMatrix, paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val p = photo ?: return false
        // Touches are refused while a colour kill runs, so the mask and selection don't change
        // under it.
        if (!touchEnabled || isBusy()) return false
        updateMatrix(p)
        point[0] = event.x
        point[1] = event.y
        // From view coordinates to photo pixel coordinates through the inverse of the draw matrix.
        inverseMatrix.mapPoints(point)
        val x = point[0]
        val y = point[1]
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // In select mode, down and move are consumed without editing and up starts the
                // colour kill. These early returns skip updating lastX and lastY.
                if (selectMode) return true
                undoStack.add(maskPixels.copyOf())
                if (undoStack.size > UNDO_DEPTH) undoStack.removeAt(0)
                strokeChanged = false
                strokeUnselectedErased = false
                // The smart eraser compares against the photo colour where the stroke began.
                // Outside the photo, colorAt returns 0.
                strokeColor = colorAt(x.toInt(), y.toInt())
                // A segment of zero length stamps one dot.
                stamp(x, y, x, y)
            }
            MotionEvent.ACTION_MOVE -> {
                if (selectMode) return true
                stamp(lastX, lastY, x, y)
            }
            MotionEvent.ACTION_UP -> {
                if (selectMode) {
                    startColorKill(x.toInt(), y.toInt())
                    return true
                }
                finishStrokeState()
            }
            MotionEvent.ACTION_CANCEL -> finishStrokeState()
        }
        lastX = x
        lastY = y
        return true
    }

    private fun finishStrokeState() {
        if (strokeChanged) {
            edited = true
        } else if (undoStack.isNotEmpty() && undoStack.last().contentEquals(maskPixels)) {
            undoStack.removeAt(undoStack.size - 1)
        }
        // Reported once per stroke, however many unselected pixels the red pen passed over.
        if (strokeUnselectedErased) colorKillCallback?.onUnselectedAreaErased()
        strokeChanged = false
        strokeUnselectedErased = false
    }

    /** The photo fits the view inside the padding, turned by its rotation and centred. */
    private fun updateMatrix(p: Bitmap) {
        val turned = photoRotation == 90 || photoRotation == 270
        val tw = (if (turned) p.height else p.width).toFloat()
        val th = (if (turned) p.width else p.height).toFloat()
        val cw = (width - paddingLeft - paddingRight).toFloat()
        val ch = (height - paddingTop - paddingBottom).toFloat()
        // Example: a 4000×3000 photo at 90° has tw 3000 and th 4000. In a 1000×1500 content area
        // the scale is min(0.333, 0.375) = 0.333, so the photo is drawn 1000×1333 and offset about
        // 83 px down. A view not yet measured uses scale 1.
        val scale = if (cw <= 0f || ch <= 0f) 1f else min(cw / tw, ch / th)
        drawMatrix.reset()
        ImageTransform.applyOrientation(drawMatrix, photoRotation, p.width, p.height)
        drawMatrix.postScale(scale, scale)
        drawMatrix.postTranslate(paddingLeft + (cw - tw * scale) / 2f, paddingTop + (ch - th * scale) / 2f)
        drawMatrix.invert(inverseMatrix)
    }

    private fun viewScale(): Float {
        val values = FloatArray(9)
        drawMatrix.getValues(values)
        // The length of the first column holds under rotation, where the scale moves into the skew
        // entries. The floor keeps the division in stamp finite.
        return max(hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]), 0.0001f)
    }

    private fun colorAt(x: Int, y: Int): Int {
        val p = photo ?: return 0
        if (x < 0 || y < 0 || x >= p.width || y >= p.height) return 0
        return photoPixels[y * p.width + x]
    }

    /** Marks or clears the mask along the segment, with the brush's round tip. */
    private fun stamp(x0: Float, y0: Float, x1: Float, y1: Float) {
        val p = photo ?: return
        val w = p.width
        val h = p.height
        val scale = viewScale()
        // The tip is 12 dp on screen whatever the zoom. Example: at density 2 and view scale 0.5
        // the radius is 48 photo pixels.
        val radius = BRUSH_RADIUS_DP * resources.displayMetrics.density / scale
        val length = hypot(x1 - x0, y1 - y0)
        // Tips are spaced about half a radius apart. Example: a length of 100 with radius 48 gives
        // 100/24 = 4 steps, which is 5 stamps counting both ends.
        val steps = max(1, (length / max(1f, radius / 2f)).toInt())
        val sel = selection
        var changed = false
        for (i in 0..steps) {
            val cx = x0 + (x1 - x0) * i / steps
            val cy = y0 + (y1 - y0) * i / steps
            // Clamps the tip's bounding box to the photo; pixels beyond the circle are skipped
            // just below.
            val left = max(0, (cx - radius).toInt())
            val right = min(w - 1, (cx + radius).toInt())
            val top = max(0, (cy - radius).toInt())
            val bottom = min(h - 1, (cy + radius).toInt())
            for (py in top..bottom) {
                for (px in left..right) {
                    if (hypot(px - cx, py - cy) > radius) continue
                    val index = py * w + px
                    val value = when (brushType) {
                        // 0 is transparent, which gives the sky back.
                        BrushType.BLUE_PEN -> 0
                        // The smart eraser only adds sky: pixels not close to strokeColor keep
                        // their value.
                        BrushType.SMART_ERASER -> if (isClose(photoPixels[index], strokeColor)) SKY else maskPixels[index]
                        // With no selection the red pen marks everywhere. With one, it marks only
                        // selected pixels and flags the rest for onUnselectedAreaErased.
                        BrushType.RED_PEN -> if (sel == null || sel[index].toInt() == 1) {
                            SKY
                        } else {
                            strokeUnselectedErased = true
                            maskPixels[index]
                        }
                    }
                    if (maskPixels[index] != value) {
                        maskPixels[index] = value
                        changed = true
                    }
                }
            }
        }
        if (brushType == BrushType.RED_PEN && sel != null) {
            // Counted in view pixels and even when no pixel changed.
            redPathLength += length * scale
            colorKillCallback?.onRedPathChanged()
        }
        if (changed) {
            strokeChanged = true
            writeMask()
        }
    }

    private fun writeMask() {
        val p = photo ?: return
        val m = mask ?: return
        // Skipped when the mask is recycled or the arrays don't match the photo, as after release
        // or with no photo.
        if (m.isRecycled || maskPixels.size != p.width * p.height) return
        m.setPixels(maskPixels, 0, p.width, 0, 0, p.width, p.height)
        invalidate()
    }

    /** Selects, on a worker thread, the pixels of the tapped colour (mode 1: its connected area). */
    private fun startColorKill(x: Int, y: Int) {
        val p = photo ?: return
        if (x < 0 || y < 0 || x >= p.width || y >= p.height) return
        val w = p.width
        val h = p.height
        // Captured on the UI thread; the worker reads only these and never touches the view's
        // fields.
        val pixels = photoPixels
        val mode = colorKillerMode
        val previous = selection
        colorKillCallback?.onColorKillStarted()
        val thread = Thread {
            val found = ByteArray(w * h)
            val color = pixels[y * w + x]
            if (mode == 2) {
                for (i in pixels.indices) {
                    if (isClose(pixels[i], color)) found[i] = 1
                }
            } else {
                // A queue of w × h entries is enough, because a pixel is marked found before it is
                // queued and so is queued at most once.
                val queue = IntArray(w * h)
                var head = 0
                var tail = 0
                queue[tail++] = y * w + x
                found[y * w + x] = 1
                // Checks the interrupt between pixels, so stopColorKill ends a fill early.
                while (head < tail && !Thread.currentThread().isInterrupted) {
                    val index = queue[head++]
                    val px = index % w
                    val py = index / w
                    for (n in 0..3) {
                        val nx = px + NEIGHBOUR_X[n]
                        val ny = py + NEIGHBOUR_Y[n]
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                        val next = ny * w + nx
                        if (found[next].toInt() == 0 && isClose(pixels[next], color)) {
                            found[next] = 1
                            queue[tail++] = next
                        }
                    }
                }
            }
            // Adds the earlier selection, so each tap grows the selected area.
            if (previous != null) {
                for (i in found.indices) {
                    if (previous[i].toInt() == 1) found[i] = 1
                }
            }
            val current = Thread.currentThread()
            // The thread's identity goes with the result, which is checked on the UI thread.
            post { onColorKillDone(current, found, previous == null) }
        }
        colorKillThread = thread
        thread.start()
    }

    private fun onColorKillDone(thread: Thread, found: ByteArray, first: Boolean) {
        // A stopped colour kill leaves the selection as it was.
        if (colorKillThread !== thread) return
        colorKillThread = null
        val p = photo ?: return
        selection = found
        val overlayPixels = IntArray(found.size)
        for (i in found.indices) {
            if (found[i].toInt() == 1) overlayPixels[i] = SELECTION_COLOR
        }
        // The overlay bitmap is reused when one exists. Unselected pixels stay transparent.
        val overlay = selectionOverlay ?: Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888)
        overlay.setPixels(overlayPixels, 0, p.width, 0, 0, p.width, p.height)
        selectionOverlay = overlay
        invalidate()
        colorKillCallback?.onColorKillFinished()
        // Only the first selection after none enables the select-area mode in the UI.
        if (first) colorKillCallback?.onSelectAreaModeEnabled()
    }

    private fun dropSelection() {
        selection = null
        selectionOverlay?.recycle()
        selectionOverlay = null
        // The red path length belongs to the selection and is reset with it.
        redPathLength = 0f
    }

    companion object {
        private const val UNDO_DEPTH = 10
        private const val BRUSH_RADIUS_DP = 12f
        private const val COLOR_THRESHOLD = 60

        /** Marked sky in the mask. */
        private const val SKY = 0xff000000.toInt()
        private const val MASK_COLOR = 0x99ff0000.toInt()
        private const val SELECTION_COLOR = 0x80ffff00.toInt()
        /**
         * Right, left, down and up: the fill spreads through four-connected neighbours only.
         */
        private val NEIGHBOUR_X = intArrayOf(1, -1, 0, 0)
        private val NEIGHBOUR_Y = intArrayOf(0, 0, 1, -1)

        /** Colours whose red, green and blue differences add up to COLOR_THRESHOLD or less. */
        private fun isClose(a: Int, b: Int): Boolean {
            // Alpha is ignored. Example: 0x808080 against 0x9a8080 differs by 26 in red only,
            // which is within the threshold of 60.
            val dr = abs((a shr 16 and 0xff) - (b shr 16 and 0xff))
            val dg = abs((a shr 8 and 0xff) - (b shr 8 and 0xff))
            val db = abs((a and 0xff) - (b and 0xff))
            return dr + dg + db <= COLOR_THRESHOLD
        }
    }
}
