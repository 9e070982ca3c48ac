/*
 * An event listener that does nothing with any event it receives.
 */
package galnorel

import rs.lib.mp.event.EventListener

class EmptyListener internal constructor() : EventListener<Any> {
    override fun onEvent(event: Any) {
    }
}
