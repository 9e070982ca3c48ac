/*
 * When the horse skeleton load succeeds, a block posted to the landscape's thread controller
 * starts the SpineObject with a 0.1 default mix. It wraps the object in a walking actor with the
 * walk animation, runs SkeletonCreatureBehavior on it and adds it to the village container.
 */
package animals

import creature.WalkingCreatureActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

class HorseLoadCallback(val task: SpineLoadTask, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isCancelled() || !task.isSuccess()) {
            return
        }
        val obj = checkNotNull(task.obj)
        village.landscape.threadController.post {
            obj.playing = true
            obj.setDefaultMix(0.1f)
            var animator = SpineAnimator(obj)
            animator.setDefaultAnimation("walk")
            var actor = WalkingCreatureActor(village.view, animator)
            actor.name = "horse"
            actor.isZOrderUpdateEnabled = true
            actor.setScale(0.06f)
            // The hit rect is refreshed after setScale, the same order the other load callbacks
            // use.
            actor.updateHitRect()
            actor.runScript(SkeletonCreatureBehavior(actor))
            village.container.addChild(actor)
        }
    }
}
