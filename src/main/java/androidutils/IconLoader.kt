package androidutils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * A menu icon from its drawable resource, tinted with a colour (ARGB; -1 is opaque white).
 */
object IconLoader {
    @JvmStatic
    fun load(context: Context, resId: Int, tint: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, tint)
        return wrapped
    }
}
