package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * An event about a task that it carries, under the event's type.
 */
abstract class TextureTaskFactory(type: String?) : Event(type) {
    abstract val task: Task

    /** The answer a listener gives to the task's error, kept to be given later (a retry button). */
    val status: Status
        get() = Status(task)

    open class Status(private val task: Task) {
        /** With retry, the failed task runs again (manual: the user asked for it); else it stays failed. */
        fun retry(retry: Boolean, manual: Boolean) {
            if (retry) task.retry(manual)
        }
    }
}
