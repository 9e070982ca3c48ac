package androidutils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Loads a drawable tinted with one colour; each call gives its own copy, so tints don't leak
 * between users of the same resource.
 */
object IconLoader {
    /** Tinted with the colour value (ARGB; -1 is opaque white). */
    @JvmStatic
    fun load(context: Context, resId: Int, color: Int): Drawable {
        val drawable = DrawableCompat.wrap(checkNotNull(ContextCompat.getDrawable(context, resId)).mutate())
        DrawableCompat.setTint(drawable, color)
        return drawable
    }

    /** Tinted with the colour resource. */
    @JvmStatic
    fun loadTinted(context: Context, resId: Int, colorResId: Int): Drawable = load(context, resId, ContextCompat.getColor(context, colorResId))
}
