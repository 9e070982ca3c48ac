/*
 * Handles completion of a landscape part's preload task. It reports any task error to the crash
 * reporter and stores the task's success as the part's preloaded flag. If the part became visible
 * while loading and its parent is attached, it attaches the part, then clears the part's task
 * reference.
 */
package yo.lib.mp.gl.landscape.core

import app.diagnostics.CrashReporter
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task

class PartPreloadListener(private val task: Task, private val part: LandscapePart) : EventListener<TaskEvent> {
    override fun onEvent(event: TaskEvent?) {
        val error = task.error
        if (error != null) {
            CrashReporter.setStringKey("part.name", part.name)
            CrashReporter.setStringKey("error.internal", error.internalDetails)
            CrashReporter.recordException(IllegalStateException("LandscapePart load error"))
        }
        part.isPreloaded = task.isSuccess
        if (part.isVisible && !part.isAttached && part.parent != null && part.parent!!.isAttached) {
            if (part.isPreloaded) {
                part.attach()
            }
        }
        part.preloadTask = null
    }
}
