package ui

import android.graphics.Insets
import android.view.WindowInsets

/** The system bars' insets that a screen lays itself out inside. */
object InsetsUtils {
    @JvmStatic
    fun getInsets(insets: WindowInsets): Insets = insets.systemWindowInsets

    /** The insets are used up: the views below get none. */
    @JvmStatic
    fun consumeInsets(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()
}
