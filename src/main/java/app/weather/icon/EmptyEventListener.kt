/*
 * An event listener whose handler ignores every event it receives.
 */
package app.weather.icon

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class EmptyEventListener : EventListener<Event> {

    override fun onEvent(e: Event) {
    }
}
