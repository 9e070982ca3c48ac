package app.debug

import rs.lib.mp.event.Event

/**
 * Something that happened to MainActivity that the window reacts to (a configuration change).
 */
class ActivityEvent(type: String) : Event(type) {
    companion object {
        const val CONFIGURATION_CHANGE = "configurationChange"
    }
}
