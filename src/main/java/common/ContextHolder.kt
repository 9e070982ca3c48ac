package common

import android.content.Context
import app.common.AppContext

/**
 * The application's context, for code that has none at hand.
 */
object ContextHolder {
    val context: Context
        get() = AppContext.instance.getContext()
}
