package app.common

import android.content.Context

/**
 * Wraps the Android context.
 */
class ContextHolder(private val native: Context) {
    companion object {
        /** The application's context. */
        @JvmStatic
        fun getContext(): Context = AppContext.instance.getContext()
    }
}
