package ocean

import rs.lib.mp.event.Event

/**
 * Forwards events to update. The receiver must be an OceanLandscape2.
 */
class Tick30Reference(private val receiver: Any?) : Function1<Event, Unit> {
    override fun invoke(p1: Event) {
        this.onTick(p1)
    }

    fun onTick(e: Event) {
        (this.receiver as OceanLandscape2).update(e)
    }
}
