package utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object ResourceUtils {
    /** The drawable of a resource that must exist. */
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable = checkNotNull(ContextCompat.getDrawable(context, resId))
}
