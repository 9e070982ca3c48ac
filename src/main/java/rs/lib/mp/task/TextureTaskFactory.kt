package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * An event about a task that it carries, under the event's type.
 */
abstract class TextureTaskFactory(type: String) : Event(type) {
    abstract val task: Task
}
