package app.http

import app.common.DebugFlags

object HttpConfig {
    /**
     * True while the app is kept off the network (the debug offline mode): remote content is not
     * fetched.
     */
    val isOffline: Boolean
        get() = DebugFlags.offlineMode
}
