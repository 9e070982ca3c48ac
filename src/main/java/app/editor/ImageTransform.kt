package app.editor

import android.graphics.Matrix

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
}
