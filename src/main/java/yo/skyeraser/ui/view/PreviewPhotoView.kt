/*
 * Draws a bitmap scaled into the view and lets the user drag a horizon line over it. photoToView
 * maps photo pixels to view pixels, and viewToPhoto is its inverse. Both are rebuilt by
 * updateMatrices on every setPhoto and size change. The horizon level is stored in photo
 * coordinates, with -1 meaning unset. While it is unset, no overlay is drawn and touches are
 * ignored. During a drag the listener gets committed=false updates, and on ACTION_UP it gets
 * committed=true. onDraw converts the level back to view space to place the thumb and the shaded
 * fill below it.
 */
package yo.skyeraser.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import app.editor.MatrixUtils

import app.common.Log2

import kotlin.math.roundToInt

import yo.app.R

class PreviewPhotoView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {
    private lateinit var fillAreaPaint: Paint
    /**
     * Photo-space y of the horizon. -1 is the unset sentinel checked by onDraw and onTouchEvent.
     */
    private var horizonLevel: Float = -1.0f
    /**
     * Latched to true by the first drag that moves the level. Only setHorizonLevelChanged clears
     * it.
     */
    private var horizonLevelChanged: Boolean = false
    private var horizonLevelListener: HorizonLevelListener? = null
    /**
     * Set to true on the first down or move and not cleared in this class, so every later
     * ACTION_UP reports a commit.
     */
    private var horizonTouched: Boolean = false
    private var horizontalPadding: Int = 0
    private var inCropMode: Boolean = false
    private var insets: Insets? = null
    /**
     * Scratch buffer overwritten by both onTouchEvent and mapPhotoYToView. Read each result before
     * the next mapping.
     */
    private val mappedPoint: FloatArray = FloatArray(2)
    /**
     * View-space y above which the thumb cannot be dragged. It already includes half the thumb's
     * height.
     */
    private var maxHorizonThreshold: Int = 0
    private var photo: Bitmap? = null
    private lateinit var photoPaint: Paint
    private var photoRect: RectF = RectF(0.0f, 0.0f, 0.0f, 0.0f)
    private var photoToView: Matrix = Matrix()
    private var previewChanged: (() -> Unit)? = null
    private lateinit var thumbDrawable: Drawable
    private var viewToPhoto: Matrix = Matrix()

    companion object

    /**
     * Reads the lateinit thumbDrawable, so it throws if initPaints could not load the drawable.
     */
    val thumbSize: Int
        get() = this.thumbDrawable.getIntrinsicHeight()

    /**
     * Returns 0 when no photo is set, because mapPhotoYToView returns 0 in that case.
     */
    val thumbVerticalPosition: Float
        get() = this.mapPhotoYToView(this.horizonLevel)

    init {
        this.initPaints()
    }

    private fun initPaints() {
        this.fillAreaPaint = Paint()
        this.fillAreaPaint.setStyle(Paint.Style.FILL)
        this.fillAreaPaint.setColor(ContextCompat.getColor(this.getContext(), R.color.sky_eraser_horizon_fill))
        this.fillAreaPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.MULTIPLY))
        this.photoPaint = Paint()
        this.photoPaint.setAntiAlias(true)
        val drawable: Drawable? = ContextCompat.getDrawable(this.getContext(), R.drawable.horizon_bubble)
        if (drawable == null) {
            return
        }
        this.thumbDrawable = drawable
        // Half the thumb is added so its centre stops below the threshold. For example, a 16px
        // dimension and a 40px thumb give 36.
        this.maxHorizonThreshold = this.getContext().getResources().getDimensionPixelSize(R.dimen.preview_horizon_level_threshold) + this.thumbSize / 2
    }

    private fun isInInsetArea(motionEvent: MotionEvent): Boolean {
        val insets = this.insets ?: return false
        // Insets requires API 29. The raw screen x is compared against the insets measured from
        // this view's width.
        if (Build.VERSION.SDK_INT >= 29 && (motionEvent.getRawX().roundToInt() <= insets.left || motionEvent.getRawX().roundToInt() >= this.getWidth() - insets.right)) {
            return true
        }
        return false
    }

    /**
     * Takes the lower on screen of the photo's top and the threshold. For example, top 20 and
     * threshold 36 give 36.
     */
    private fun getMaxHorizonPosition(): Float {
        val top = this.photoRect.top
        if (top > this.maxHorizonThreshold) return top
        return this.maxHorizonThreshold.toFloat()
    }

    private fun updateMatrices() {
        Log2.log("PreviewPhotoView", "reconfigure")
        val photo: Bitmap? = this.photo
        if (photo == null) {
            Log2.log("PreviewPhotoView", "reconfigure: photo NOT set yet")
            return
        }
        this.photoToView = Matrix()
        // Photos wider than tall use fitToWidthBottom. Square and tall photos use
        // fitToHeightCenter.
        if (photo.getWidth() > photo.getHeight()) {
            MatrixUtils.fitToWidthBottom(photo.getWidth(), photo.getHeight(), Rect(0, 0, this.getWidth(), this.getHeight()), this.photoToView)
        }
        else {
            MatrixUtils.fitToHeightCenter(photo.getWidth(), photo.getHeight(), Rect(0, 0, this.getWidth(), this.getHeight()), this.photoToView)
        }

        // photoRect becomes the photo's bounds in view coordinates, which touch clamping and
        // getMaxHorizonPosition use.
        this.photoRect = RectF(0.0f, 0.0f, photo.getWidth().toFloat(), photo.getHeight().toFloat())
        this.photoToView.mapRect(this.photoRect)
        val inverse = Matrix()
        this.photoToView.invert(inverse)
        this.viewToPhoto = inverse
    }

    fun getHorizonLevel(): Float {
        return this.horizonLevel
    }

    fun getHorizontalPadding(): Int {
        return this.horizontalPadding
    }

    fun getPhoto(): Bitmap? {
        return this.photo
    }

    fun getPhotoRect(): RectF {
        return this.photoRect
    }

    fun getPhotoToView(): Matrix {
        return this.photoToView
    }

    fun getPreviewChanged(): (() -> Unit)? {
        return this.previewChanged
    }

    fun isHorizonLevelChanged(): Boolean {
        return this.horizonLevelChanged
    }

    fun clearPhoto() {
        this.photo = null
    }

    override fun onDraw(canvas: Canvas) {
        // Clears the canvas, so with no photo the view draws nothing.
        canvas.drawColor(0)
        val photo = this.photo ?: return
        canvas.save()
        canvas.concat(this.photoToView)
        canvas.drawBitmap(photo, 0.0f, 0.0f, this.photoPaint)
        canvas.restore()
        if (this.horizonLevel != -1.0f) {
            val thumbY: Int = this.thumbVerticalPosition.toInt()
            // Shades from the thumb to the bottom edge, using MULTIPLY blending over the photo.
            canvas.drawRect(0.0f, thumbY.toFloat(), this.getWidth().toFloat(), this.getHeight().toFloat(), this.fillAreaPaint)
            val thumbHeight = this.thumbDrawable.getIntrinsicHeight()
            val thumbWidth = this.thumbDrawable.getIntrinsicWidth()
            val left = (this.getWidth() - thumbWidth) / 2
            val halfHeight = thumbHeight / 2
            // Centres the thumb horizontally on the level. For example, width 1080 and thumb width
            // 60 give bounds 510 to 570.
            this.thumbDrawable.setBounds(left, thumbY - halfHeight, (this.getWidth() + thumbWidth) / 2, thumbY + halfHeight)
            this.thumbDrawable.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Log2.log("PreviewPhotoView", "onSizeChanged: w=$w, h=$h")
        this.updateMatrices()
        // The view-space position of the same level moves after a resize, so listeners are told,
        // uncommitted.
        this.horizonLevelListener?.onHorizonLevelChanged(this.horizonLevel, false)

        this.previewChanged?.invoke()

        this.invalidate()
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        if (this.horizonLevel == -1.0f) {
            return false
        }
        if (this.isInInsetArea(motionEvent)) {
            return false
        }
        val action = motionEvent.action
        // Actions other than down, move and up, such as CANCEL, are not consumed.
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                Log2.log("PreviewPhotoView", "onTouchEvent: myHorizonLevel=${this.horizonLevel}")
                if (this.horizonTouched) {
                    // The level is unchanged here, so this only invalidates. The commit is sent by
                    // the explicit call below.
                    this.setHorizonLevel(this.horizonLevel)
                    this.horizonLevelListener?.onHorizonLevelChanged(this.horizonLevel, true)
                }
                return true
            }
            return false
        }
        this.horizonTouched = true
        var y: Float = motionEvent.y
        val maxHorizonPosition: Float = this.getMaxHorizonPosition()
        // Clamps y to at most maxHorizonPosition from the top, and to at most the view's height at
        // the bottom.
        if (maxHorizonPosition != -1.0f && motionEvent.y <= maxHorizonPosition) {
            y = maxHorizonPosition
        }
        else if (motionEvent.y < 0f) {
            y = 0.0f
        }
        else if (motionEvent.y >= getHeight()) {
            y = getHeight().toFloat()
        }

        // Also keeps the thumb from rising above the photo's top edge.
        if (y < this.photoRect.top) {
            y = this.photoRect.top
        }

        // x only needs to be inside the view. Only the mapped y is used.
        this.mappedPoint[0] = getWidth() / 2.0f
        this.mappedPoint[1] = y
        this.viewToPhoto.mapPoints(this.mappedPoint)
        val level: Float = this.mappedPoint[1]
        if (level != this.horizonLevel && !this.horizonLevelChanged) {
            this.horizonLevelChanged = true
        }

        this.setHorizonLevel(level)
        this.invalidate()
        return true
    }

    fun getColorFilter(): LightingColorFilter? = photoPaint.colorFilter as LightingColorFilter?

    fun setColorFilter(lightingColorFilter: LightingColorFilter?) {
        this.photoPaint.setColorFilter(lightingColorFilter)
        this.invalidate()
    }

    fun setHorizonLevel(level: Float) {
        // The listener hears only real changes, always as uncommitted.
        val changed: Boolean = level != this.horizonLevel
        this.horizonLevel = level
        if (changed) {
            this.horizonLevelListener?.onHorizonLevelChanged(level, false)
        }

        this.invalidate()
    }

    fun setHorizonLevelChanged(changed: Boolean) {
        this.horizonLevelChanged = changed
    }

    fun setHorizonLevelListener(horizonLevelListener: HorizonLevelListener?) {
        this.horizonLevelListener = horizonLevelListener
    }

    fun setHorizontalPadding(padding: Int) {
        this.horizontalPadding = padding
    }

    fun setInCropMode(inCropMode: Boolean) {
        this.inCropMode = inCropMode
    }

    fun setInsets(insets: Insets?) {
        this.insets = insets
    }

    fun setMaxHorizonThreshold(threshold: Int) {
        // Same half-thumb offset as in initPaints.
        this.maxHorizonThreshold = threshold + this.thumbSize / 2
        this.invalidate()
    }

    fun setPhoto(bitmap: Bitmap) {
        Log2.log("PreviewPhotoView", "setPhoto: w=${bitmap.getWidth()}, h=${bitmap.getHeight()}")
        // Compared by identity, so passing the same Bitmap again does not fire previewChanged.
        val changed: Boolean = this.photo !== bitmap
        this.photo = bitmap
        this.updateMatrices()
        this.invalidate()
        // Width 0 means the view is not laid out yet. onSizeChanged invokes previewChanged later
        // in that case.
        if (changed && this.getWidth() != 0) {
            this.previewChanged?.invoke()
        }

    }

    fun setPreviewChanged(previewChanged: (() -> Unit)?) {
        this.previewChanged = previewChanged
    }

    fun mapPhotoYToView(y: Float): Float {
        val photo = this.photo ?: return 0.0f
        // Uses the photo's horizontal centre, because only the mapped y is returned.
        this.mappedPoint[0] = (photo.getWidth() / 2).toFloat()
        this.mappedPoint[1] = y
        this.photoToView.mapPoints(this.mappedPoint)
        return this.mappedPoint[1]
    }

    interface HorizonLevelListener {
        /**
         * committed is true only from ACTION_UP in onTouchEvent. Every other call passes false.
         */
        fun onHorizonLevelChanged(level: Float, committed: Boolean)
    }

}
