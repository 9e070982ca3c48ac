package app.devtools

import android.widget.Toast
import app.common.App
import app.common.AppContext
import app.common.DebugFlags

/**
 * Short messages for the developer: shown as a toast only in debug builds.
 */
object DebugMessages {
    @JvmStatic
    fun show(text: String) {
        if (!DebugFlags.enabled) return
        App.mainThread().post {
            Toast.makeText(AppContext.context, text, Toast.LENGTH_SHORT).show()
        }
    }

    /** Shows the text when the condition holds. */
    @JvmStatic
    fun showIf(condition: Boolean, text: String) {
        if (condition) show(text)
    }
}
