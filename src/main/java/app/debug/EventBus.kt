/*
 * Relays each dispatched event through one Signal; add and remove cast listeners of any event type
 * to take Any?, so removing the instance that was added matches it.
 */
package app.debug

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Events of any type, for listeners that take them all.
 */
class EventBus {
    private val signal = Signal<Any?>()

    @Suppress("UNCHECKED_CAST")
    fun addListener(listener: EventListener<*>) {
        signal.addListener(listener as EventListener<Any?>)
    }

    @Suppress("UNCHECKED_CAST")
    fun removeListener(listener: EventListener<*>) {
        signal.removeListener(listener as EventListener<Any?>)
    }

    fun dispatch(event: Any?) {
        signal.dispatch(event)
    }
}
