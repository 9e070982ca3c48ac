package network

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** While locked the app makes no network requests (e.g. in demos and screenshots); event tells of a change. */
object InternetAccessLock {
    val event = Signal<Event>()

    @JvmStatic
    var isLocked = false
        set(value) {
            if (field == value) return
            field = value
            event.dispatch(Event("change"))
        }
}
