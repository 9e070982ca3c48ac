package util

import android.content.Context
import android.content.Intent

object IntentUtils {

    @JvmStatic
    fun copyExtras(from: Intent, to: Intent) {
        val extras = from.extras ?: return
        to.putExtras(extras)
    }

    // True when some activity on the device handles the intent.
    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }
}
