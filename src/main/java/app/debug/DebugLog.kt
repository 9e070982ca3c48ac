package app.debug

import app.common.Log2

/** The debug log of the map's tiles: errors, and the verbose trace. */
object DebugLog {
    fun logError(tag: String, text: String) = Log2.error(tag, text)

    fun logVerbose(tag: String, text: String) = Log2.verbose(tag, text)
}
