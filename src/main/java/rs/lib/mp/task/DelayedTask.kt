package rs.lib.mp.task

/**
 * Runs [task] [delayMs] after it starts and finishes with it. An optional task's failure does not
 * fail this one, so a preload that holds it goes on without what it brings.
 */
class DelayedTask(private val delayMs: Long, val task: Task) : Task() {
    private var optional = false

    private val startTask: () -> Unit = {
        if (isRunning) task.start()
    }

    fun setOptional(value: Boolean) {
        optional = value
    }

    override fun doStart() {
        task.setOnFinishCallbackFun {
            if (isRunning) {
                val error = task.error
                if (task.isSuccess || task.isCancelled || optional || error == null) done() else errorFinish(error)
            }
        }
        threadController.postDelayed(startTask, delayMs)
    }

    override fun doCancel() {
        threadController.removeCallback(startTask)
        if (task.isRunning) task.cancel()
    }
}
