/*
 * After a successful load, a block posted to the landscape's thread controller plays the
 * SpineObject with zero default mix. It wraps the object in a walking actor named splash_loop with
 * the animation named animation at scale 0.25. Taps are routed to skinCycleListener, and the actor
 * is added to the container.
 */
package animals

import creature.WalkingCreatureActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

class SplashLoopLoadCallback(val task: SpineLoadTask, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        // A cancelled or failed task leaves the village untouched.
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
            actor.name = "splash_loop"
            actor.isZOrderUpdateEnabled = true
            actor.setScale(0.25f)
            actor.updateHitRect()
            actor.onTap.add(village.skinCycleListener)
            village.container.addChild(actor)
        }
    }
}
