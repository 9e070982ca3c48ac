package app.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

/**
 * Turns an image of w x h by its orientation (0, 90, 180 or 270 degrees clockwise) and moves it
 * back to the origin, so the turned image starts at (0, 0).
 */
object ImageTransform {
    @JvmStatic
    fun applyOrientation(m: Matrix, orientation: Int, w: Int, h: Int) {
        when (orientation) {
            90 -> {
                m.postRotate(90f)
                m.postTranslate(h.toFloat(), 0f)
            }
            180 -> {
                m.postRotate(180f)
                m.postTranslate(w.toFloat(), h.toFloat())
            }
            270 -> {
                m.postRotate(270f)
                m.postTranslate(0f, w.toFloat())
            }
        }
    }

    /**
     * The photo with its sky cut out, turned by the orientation: where the mask is opaque the
     * result is transparent, so what is drawn behind it (the sky) shows there.
     */
    @JvmStatic
    fun compose(orientation: Int, photo: Bitmap, mask: Bitmap): Bitmap {
        val w = photo.width
        val h = photo.height
        val turned = orientation == 90 || orientation == 270
        val result = Bitmap.createBitmap(if (turned) h else w, if (turned) w else h, Bitmap.Config.ARGB_8888)
        val matrix = Matrix()
        applyOrientation(matrix, orientation, w, h)
        val canvas = Canvas(result)
        canvas.drawBitmap(photo, matrix, null)
        val maskMatrix = Matrix()
        maskMatrix.setScale(w / mask.width.toFloat(), h / mask.height.toFloat())
        maskMatrix.postConcat(matrix)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        canvas.drawBitmap(mask, maskMatrix, paint)
        return result
    }
}
