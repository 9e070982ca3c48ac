package app.common

import rs.lib.mp.event.EventListener
import rs.lib.mp.task.BaseTask

/**
 * Scheduler that waits for a [BaseTask] to finish before running a [Task2].
 */
class TaskWaiter(private val task: BaseTask) : Scheduler() {

    override fun schedule(onReady: Task2) {
        // A finished task runs onReady at once, on the calling thread.
        if (task.isFinished()) {
            onReady.run()
            return
        }
        // Subscribes before starting, so a task that finishes inside start() still triggers
        // onReady.
        task.onFinishSignal.add(EventListener { onReady.run() })
        // A task that has already started is not started again.
        if (!task.isStarted()) {
            task.start()
        }
    }

    fun getRs(): BaseTask = task

    override fun isIdle(): Boolean = task.isFinished()
}
