package graphics

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Drawables by resource id, in a context's theme. */
object Drawables {
    @JvmStatic
    fun get(context: Context?, id: Int): Drawable? = context?.let { ContextCompat.getDrawable(it, id) }
}
