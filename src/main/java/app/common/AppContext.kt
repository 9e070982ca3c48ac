package app.common

import android.app.Application
import android.content.Context
import android.os.Handler

/**
 * Holds the application instance and a main-thread handler.
 */
object AppContext {
    /**
     * Both must be assigned at startup; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appName: String
    lateinit var application: Application

    val context: Context
        get() = application

    /**
     * Created on first use, so application must already be set by then.
     */
    val mainHandler: Handler by lazy {
        Handler(application.mainLooper)
    }
}
