/*
 * On a successful load, stores the loaded SpineObject in village.spineObject directly, without
 * posting to the thread controller.
 */
package animals

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

class SpineLoadedCallback(val task: SpineLoadTask, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isCancelled() || !task.isSuccess()) {
            return
        }
        village.spineObject = checkNotNull(task.obj)
    }
}
