package controller

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A window host. onChange tells that the host went back to its root (home) location, so histories
 * kept over it start over.
 */
open class HostController {
    @JvmField
    val onChange = Signal<Event>()
}
