/*
 * Labels weather parameters: a "notProvided" error adds "  ?" after the name, and it counts as
 * missing-and-not-ready only while ready is false.
 */
package app.weather.icon

import rs.lib.mp.event.Signal

class ParamLabelFormatter {

    var enabled = true
    private var ready: Boolean = true
    private val changes: Signal<Any> = Signal()

    fun clear() {
    }

    fun formatName(name: String, error: String): String {
        if (error == "notProvided") {
            return "$name:  ?"
        }
        return name
    }

    fun isMissingAndNotReady(error: String): Boolean {
        return error == "notProvided" && !ready
    }

    companion object
}
