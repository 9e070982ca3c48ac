/*
 * Wraps the given task under the fixed factory name "newTask".
 */
package rs.lib.mp.task

class NewTask(override val task: Task) : TextureTaskFactory(NAME) {

    companion object {
        private const val NAME = "newTask"
    }
}
