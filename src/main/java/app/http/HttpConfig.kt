package app.http

/**
 * The app's network state as downloads see it.
 */
object HttpConfig {
    /** No network: remote files are not asked for. */
    val isOffline: Boolean
        get() = !NetworkMonitor.isConnected()
}
