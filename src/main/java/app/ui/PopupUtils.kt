package app.ui

import android.widget.PopupWindow

object PopupUtils {
    /** The popup's shadow depth, in pixels. */
    @JvmStatic
    fun setElevation(popup: PopupWindow, elevation: Float) {
        popup.elevation = elevation
    }
}
