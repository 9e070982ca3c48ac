/*
 * Runs the wrapped task on every TaskEvent it receives, ignoring the event, which may be null.
 */
package app.host

import rs.lib.mp.event.EventListener
import app.common.Task2
import rs.lib.mp.task.TaskEvent

class RunnableEventListener internal constructor(private val task: Task2) : EventListener<TaskEvent> {

    override fun onEvent(e: TaskEvent?) {
        task.run()
    }
}
