package device

import android.content.Context
import android.os.Build
import app.common.AppContext

/**
 * The platform the app runs on.
 */
object Platform {
    const val osName = "Android"

    val apiLevel: Int
        get() = Build.VERSION.SDK_INT

    val appContext: Context
        get() = AppContext.context
}
