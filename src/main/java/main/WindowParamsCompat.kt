package main

import android.os.Build
import android.view.WindowManager

/**
 * Window attributes that only newer Android versions have; on older ones the call does nothing.
 */
object WindowParamsCompat {

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = mode
        }
    }
}
