/*
 * Handles the end of a dog skeleton load. On success it takes the SpineObject and, in a block
 * posted to the landscape's thread controller, builds a walking actor. It stores that actor as
 * village.dogActor, places it and starts RepeatSubScript.
 */
package animals

import creature.WalkingCreatureActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.SpineLandscapeTask

class DogLoadCallback(val task: Task, val isSpine: Boolean, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isCancelled() || !task.isSuccess()) {
            return
        }

        // isSpine must match the task's real class, or the cast throws. A null obj fails
        // checkNotNull.
        var obj: SpineObject = checkNotNull(if (isSpine) {
            (task as SpineLoadTask).obj
        } else {
            (task as SpineLandscapeTask).obj
        })

        village.landscape.threadController.post {
            var animator = SpineAnimator(obj)
            animator.setDefaultAnimation("walk/default")

            var actor = WalkingCreatureActor(village.view, animator)
            village.dogActor = actor
            actor.name = "dog"
            actor.isZOrderUpdateEnabled = true
            actor.setScale(0.06f)
            actor.worldX = -54.0f
            actor.worldY = 0.0f
            actor.worldZ = 326.0f
            actor.updateHitRect()
            actor.runScript(RepeatSubScript(actor))
            village.container.addChild(actor)
        }
    }
}
