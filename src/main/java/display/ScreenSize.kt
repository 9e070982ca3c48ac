package display

import android.content.Context

object ScreenSize {
    /** The screen's width and height in pixels, in the current orientation. */
    @JvmStatic
    fun getSize(context: Context): IntArray {
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    @JvmStatic
    fun getPixels(context: Context): IntArray = getSize(context)
}
