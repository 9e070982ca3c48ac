package rs.lib.mp.task

/**
 * Tasks run one after another, in the order they are added; the queue runs while it has tasks and
 * finishes when the last one has. A watcher starts nothing: it is given running tasks and only
 * waits for them.
 */
class TaskQueue : Task() {
    private val tasks = ArrayList<Task>()
    private var watcher = false

    fun setWatcher(value: Boolean) {
        watcher = value
    }

    fun add(task: Task) {
        tasks.add(task)
        task.onFinishSignal.once { onTaskFinish(task) }
        if (!isRunning) start() else startNext()
    }

    override fun doStart() {
        startNext()
    }

    private fun startNext() {
        val task = tasks.firstOrNull()
        if (task == null) {
            done()
            return
        }
        if (!watcher && !task.isRunning && !task.isFinished) task.start()
    }

    private fun onTaskFinish(task: Task) {
        tasks.remove(task)
        if (isRunning) startNext()
    }
}
