package rs.lib.mp.file

import app.common.DebugFlags
import rs.lib.mp.task.Task

/**
 * With DebugFlags.trackTasks on, keeps the file tasks that are running, for a look in the debugger
 * or the log.
 */
object FileTaskTracker {
    val tasks = HashSet<Task>()

    fun track(task: Task) {
        if (!DebugFlags.trackTasks) return
        tasks.add(task)
        task.onFinishSignal.once { tasks.remove(task) }
    }
}
