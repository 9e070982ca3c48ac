package yo.skyeraser.core.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.editor.ImageTransform
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The pan and crop step's photo: the user moves and zooms the photo in the view, and the part of it
 * that the view shows is the landscape's frame for the current screen orientation. The frame is
 * read as the photo point at the view's centre (the pivot) and the photo size that the view
 * covers (the undisclosed size), both in photo pixels, with the photo turned by its rotation.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface CropEventListener {
        /** The frame moved or zoomed. */
        fun onCropEvent()

        /** The user let go of the photo. */
        fun onCropEnd()
    }

    private var photo: Bitmap? = null
    private var photoRotation = 0
    private var realPhotoSampleSize = 1f
    private var currentOrientation = 0
    private var cropEnabled = true
    private var listener: CropEventListener? = null
    private var orientationInfo: LandscapeManifest.OrientationInfo? = null
    private var skyColorBackground = false
    private var setupFinished = false

    /** The photo point at the view's centre, in the turned photo's pixels. */
    private val pivot = PointF()

    /** View pixels a photo pixel. */
    private var scale = 1f

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val drawMatrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale = (scale * detector.scaleFactor).coerceAtLeast(minScale())
            clampPivot()
            invalidate()
            listener?.onCropEvent()
            return true
        }
    })

    fun setCropEnabled(enabled: Boolean) {
        cropEnabled = enabled
    }

    fun setCropEventListener(listener: CropEventListener?) {
        this.listener = listener
    }

    /** The rotation the photo is shown with, in degrees clockwise. */
    fun setPhotoRotation(rotation: Int) {
        photoRotation = rotation
        setupFinished = false
        setUp()
    }

    /** How many original pixels a photo pixel stands for. */
    fun setRealPhotoSampleSize(sampleSize: Float) {
        realPhotoSampleSize = sampleSize
    }

    fun setPhoto(bitmap: Bitmap?, orientation: Int) {
        photo = bitmap
        currentOrientation = orientation
        setupFinished = false
        setUp()
    }

    fun setCurrentOrientation(orientation: Int) {
        currentOrientation = orientation
    }

    /** The saved frame for the current orientation; null frames the whole photo afresh. */
    fun setLandscapeOrientationInfo(info: LandscapeManifest.OrientationInfo?) {
        orientationInfo = info
        setupFinished = false
        setUp()
    }

    fun isSetupFinished(): Boolean = setupFinished

    fun getPhotoPivot(): PointF = PointF(pivot.x, pivot.y)

    fun getUndisclosedSize(): Point2 = Point2(width / scale, height / scale)

    fun getPhotoScale(): Float = scale

    fun setSkyColorBackground(value: Boolean) {
        skyColorBackground = value
        invalidate()
    }

    fun isSkyColorBackground(): Boolean = skyColorBackground

    fun release() {
        photo = null
        listener = null
        setupFinished = false
    }

    private val turnedWidth: Int
        get() {
            val p = photo ?: return 0
            return if (photoRotation == 90 || photoRotation == 270) p.height else p.width
        }

    private val turnedHeight: Int
        get() {
            val p = photo ?: return 0
            return if (photoRotation == 90 || photoRotation == 270) p.width else p.height
        }

    /** The photo covers the whole view at least. */
    private fun minScale(): Float {
        if (turnedWidth == 0 || turnedHeight == 0) return 1f
        return maxOf(width / turnedWidth.toFloat(), height / turnedHeight.toFloat())
    }

    private fun setUp() {
        if (photo == null || width == 0 || height == 0) {
            invalidate()
            return
        }
        val info = orientationInfo
        val size = if (info != null) runCatching { info.undisclosedSize }.getOrNull() else null
        val infoPivot = if (info != null) runCatching { info.pivot }.getOrNull() else null
        if (size != null && infoPivot != null && size.x > 0f && size.y > 0f) {
            scale = maxOf(width / size.x, height / size.y)
            pivot.set(infoPivot.x, infoPivot.y)
        } else {
            scale = minScale()
            pivot.set(turnedWidth / 2f, turnedHeight / 2f)
        }
        scale = scale.coerceAtLeast(minScale())
        clampPivot()
        setupFinished = true
        invalidate()
    }

    /** The frame stays inside the photo. */
    private fun clampPivot() {
        val halfW = width / scale / 2f
        val halfH = height / scale / 2f
        pivot.x = if (turnedWidth <= 2 * halfW) turnedWidth / 2f else pivot.x.coerceIn(halfW, turnedWidth - halfW)
        pivot.y = if (turnedHeight <= 2 * halfH) turnedHeight / 2f else pivot.y.coerceIn(halfH, turnedHeight - halfH)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setupFinished = false
        setUp()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (skyColorBackground) canvas.drawColor(SKY_COLOR)
        val p = photo ?: return
        if (p.isRecycled) return
        drawMatrix.reset()
        ImageTransform.applyOrientation(drawMatrix, photoRotation, p.width, p.height)
        drawMatrix.postTranslate(-pivot.x, -pivot.y)
        drawMatrix.postScale(scale, scale)
        drawMatrix.postTranslate(width / 2f, height / 2f)
        canvas.drawBitmap(p, drawMatrix, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!cropEnabled || !setupFinished) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                    pivot.x -= (event.x - lastX) / scale
                    pivot.y -= (event.y - lastY) / scale
                    clampPivot()
                    invalidate()
                    listener?.onCropEvent()
                }
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onCropEnd()
        }
        return true
    }

    companion object {
        private val SKY_COLOR = Color.rgb(0x87, 0xCE, 0xEB)
    }
}
