package rs.lib.mp.task

/**
 * Tells that a task was made and launched; the event type is "newTask", as NewTask's.
 */
class NewTaskEvent(override val task: Task) : TextureTaskFactory("newTask")
