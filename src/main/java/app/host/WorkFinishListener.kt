/*
 * On a task finish event, logs it and posts the callback to the main handler, so the callback runs
 * later on that handler's thread, not inside the event dispatch.
 */
package app.host

import app.common.AppContext
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.EventListener
import app.common.Log2

class WorkFinishListener internal constructor(private val callback: () -> Unit) : EventListener<TaskEvent> {

    override fun onEvent(e: TaskEvent?) {
        Log2.log("myWorkWatcher.onFinishSignal()")
        AppContext.mainHandler.post(callback)
    }
}
