package app.support

import app.common.DebugFlags
import app.common.Log2

/**
 * Checks that hold in a working app: a failure throws in debug builds and is only logged otherwise.
 */
object DebugAssert {
    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        if (value != null) return
        if (DebugFlags.isDebug) throw AssertionError(message)
        Log2.error(message)
    }
}
