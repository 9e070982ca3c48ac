/*
 * Static helpers that queue view changes on a RemoteViews for a layout drawn in another process.
 * Most forward directly to RemoteViews setters. The colour helpers name the target View method as
 * a string, so that method must exist on the view and take an int.
 */
package app.widget2

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewsHelper {
    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, id: Int, color: Int) {
        setIntProperty(rv, id, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setColorFilter(rv: RemoteViews, id: Int, color: Int) {
        setIntProperty(rv, id, "setColorFilter", color)
    }

    /**
     * Forces the alpha byte to 0xff while keeping the RGB, so 0x80123456 becomes 0xff123456.
     */
    @JvmStatic
    fun setOpaqueColorFilter(rv: RemoteViews, id: Int, color: Int) {
        setIntProperty(rv, id, "setColorFilter", color or 0xff000000.toInt())
    }

    /**
     * Both margins are in pixels, not density-independent units.
     */
    @JvmStatic
    fun setHorizontalMargins(remoteViews: RemoteViews, id: Int, margin: Float) {
        remoteViews.setViewLayoutMargin(id, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(id, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, id: Int, alpha: Int) {
        rv.setInt(id, "setImageAlpha", alpha)
    }

    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, id: Int, size: Int) {
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    @JvmStatic
    fun setTextSizeDip(rv: RemoteViews, id: Int, size: Int) {
        rv.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    /**
     * GONE releases the view's space, so neighbouring views close the gap.
     */
    @JvmStatic
    fun setVisible(remoteViews: RemoteViews, id: Int, visible: Boolean) {
        remoteViews.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
    }

    // Hides the view but keeps its space in the layout
    @JvmStatic
    fun setInvisible(remoteViews: RemoteViews, id: Int, visible: Boolean) {
        remoteViews.setViewVisibility(id, if (visible) View.VISIBLE else View.INVISIBLE)
    }

    @JvmStatic
    private fun setIntProperty(views: RemoteViews, id: Int, name: String, value: Int) {
        views.setInt(id, name, value)
    }
}
