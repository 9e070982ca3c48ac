/*
 * Carries a named state and the local real hour at which it starts.
 */
package app.sound

import rs.lib.mp.event.Event

class LocalTimeEvent(val realHour: Float, val state: String) : Event("LocalTimeMonitorEvent") {
    companion object {}

    override fun toString(): String {
        return "realHour: $realHour, state=$state";
    }
}
