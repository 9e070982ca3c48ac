package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * Tells that a task was made and launched.
 */
class NewTaskEvent(val task: Task) : Event("newTask")
