/*
 * Passes the inference task's status params to the fragment's sky detection, doing nothing when
 * either the status or its params is null.
 */
package app.landscape2

import inference.InferenceTask

class SkyMaskTaskAction(private val task: InferenceTask, private val fragment: EraserChoiceFragment) : () -> Unit {
    override fun invoke() {
        val status = task.getStatus() ?: return
        val taskParams = status.taskParams ?: return
        fragment.detectSkyFromParams(taskParams)
    }
}
