package toast

import android.widget.Toast

object ToastUtil {
    /** A message the user may dismiss shows briefly; one that must be read shows long. */
    @JvmStatic
    fun getDuration(dismissible: Boolean): Int = if (dismissible) Toast.LENGTH_SHORT else Toast.LENGTH_LONG

    /** A view model's toast duration as Toast takes it: LENGTH_LONG stays long, anything else is short. */
    @JvmStatic
    fun toLength(duration: Int): Int = if (duration == Toast.LENGTH_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
