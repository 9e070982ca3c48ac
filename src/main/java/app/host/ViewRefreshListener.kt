/*
 * Refreshes the host's files purge controller on every event, ignoring the event's contents.
 */
package app.host

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class ViewRefreshListener internal constructor(private val host: YoHost) : EventListener<Event> {

    override fun onEvent(e: Event?) {
        host.filesPurgeController.refresh()
    }
}
