package flags

import app.common.LogBuffer

/**
 * Whether the app's log lines are also kept in LogBuffer (for the crash messages that quote the
 * log); YoHost turns it on at start.
 */
object LogFlags {
    var enabled: Boolean
        get() = LogBuffer.enabled
        set(value) {
            LogBuffer.enabled = value
        }
}
