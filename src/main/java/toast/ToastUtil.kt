package toast

import android.widget.Toast

object ToastUtil {
    /** A message the user may dismiss shows briefly; one that must be read shows long. */
    @JvmStatic
    fun getDuration(dismissible: Boolean): Int = if (dismissible) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
}
