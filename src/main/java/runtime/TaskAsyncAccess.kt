package runtime

import app.common.Task2
import rs.lib.mp.task.Task

/**
 * Access that is ready once its task has finished. Work handed to runWhenReady waits for the task,
 * which starts on the first such call.
 */
class TaskAsyncAccess(private val task: Task) {

    fun isReady(): Boolean = task.isFinished

    fun currentTask(): Task = task

    fun runWhenReady(action: Task2) {
        if (task.isFinished) {
            action.run()
            return
        }
        task.onFinishSignal.once { action.run() }
        if (!task.isStarted) {
            task.start()
        }
    }
}
