package views

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.core.content.ContextCompat

object ProgressBarUtils {
    /** Tints the bar (both its indeterminate and progress drawables) with a colour resource. */
    @JvmStatic
    fun setColor(progressBar: ProgressBar, colorResId: Int) {
        val tint = ColorStateList.valueOf(ContextCompat.getColor(progressBar.context, colorResId))
        progressBar.indeterminateTintList = tint
        progressBar.progressTintList = tint
    }
}
