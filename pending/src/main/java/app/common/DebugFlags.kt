package app.common

import app.diagnostics.Analytics2
import java.util.HashMap

/**
 * Global debug flags and settings.
 */
object DebugFlags {
    @JvmField
    var debugMode: Boolean = false
    @JvmField
    var verboseLog: Boolean = false
    @JvmField
    var assertsEnabled: Boolean = false
    @JvmField
    var trackingEnabled: Boolean = false
    @JvmField
    var reportErrors: Boolean = false
    @JvmField
    var sessionStarted: Boolean = false
    @JvmField
    var sessionClosed: Boolean = false
    @JvmField
    var sessionActive: Boolean = false
    @JvmField
    var offlineMode: Boolean = false
    /**
     * These start at -1 until assigned.
     */
    @JvmField
    var lastWidth: Int = -1
    @JvmField
    var lastHeight: Int = -1
    @JvmField
    var lastOrientation: Int = -1
    @JvmField
    var density: Float = 1.0f
    @JvmField
    var sendEnabled: Boolean = false
    @JvmField
    var packageName: String = "rs.ads"
    var timestamp: Long = 0

    @JvmStatic
    fun reportAssert(action: String) {
        reportAssertLabel(action, null)
    }

    @JvmStatic
    fun reportAssertLabel(action: String, label: String?) {
        // A null label shows as "null" in the log line but is sent to analytics as an empty
        // string.
        Log2.logSevere("analyticsAssert(), action=$action, label...\n$label")
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("action", action)
        params.put("label", label ?: "")
        // Event name differs from Log2.reportAssert's "assert", and "label" is always present
        // here.
        Analytics2.logEvent("mpassert", params)
    }
}
