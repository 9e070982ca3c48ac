package app.host

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.common.Task2

/**
 * Runs the task on every event, whatever its payload.
 */
class RunnableEventListener internal constructor(private val task: Task2) : EventListener<Event> {

    override fun onEvent(e: Event?) {
        task.run()
    }
}
