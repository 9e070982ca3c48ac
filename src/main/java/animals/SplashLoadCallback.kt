/*
 * After a successful splash skeleton load, a block posted to the landscape's thread controller
 * plays the SpineObject with zero default mix. It wraps the object in a walking actor with the
 * animation named animation at scale 0.5. Taps go to the village's skinCycleListener, and the
 * actor is added to the container.
 */
package animals

import creature.WalkingCreatureActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

class SplashLoadCallback(val task: SpineLoadTask, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isCancelled() || !task.isSuccess()) {
            return
        }
        val obj = checkNotNull(task.obj)
        village.landscape.threadController.post {
            obj.playing = true
            obj.setDefaultMix(0.0f)
            var animator = SpineAnimator(obj)
            animator.setDefaultAnimation("animation")
            var actor = WalkingCreatureActor(village.view, animator)
            actor.name = "splash"
            actor.isZOrderUpdateEnabled = true
            actor.setScale(0.5f)
            actor.updateHitRect()
            actor.onTap.add(village.skinCycleListener)
            village.container.addChild(actor)
        }
    }
}
