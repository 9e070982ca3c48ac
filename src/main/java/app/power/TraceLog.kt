package app.power

import app.common.Log2

/**
 * Trace lines of the alarm's wake-up path: a format pattern and its arguments.
 */
object TraceLog {
    @JvmStatic
    fun log(pattern: String, vararg args: Any?) {
        Log2.log(if (args.isEmpty()) pattern else String.format(pattern, *args))
    }
}
