package rs.lib.mp.script

import app.common.Task2

/**
 * A script that runs the task when it starts and finishes at once.
 */
class TaskScript(private val task: Task2) : Script() {
    override fun doStart() {
        task.run()
        finish()
    }
}
