/*
 * After a successful stick skeleton load, a block posted to the landscape's thread controller sets
 * the animation named animation on track 0. It wraps the object in a walking actor at scale 0.5
 * with worldX 0 and worldZ 400. Taps are routed to skinCycleListener, and the actor is added to
 * the container.
 */
package animals

import creature.WalkingCreatureActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

class StickLoadCallback(val task: SpineLoadTask, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isCancelled() || !task.isSuccess()) {
            return
        }
        val obj = checkNotNull(task.obj)
        village.landscape.threadController.post {
            obj.playing = true
            obj.setDefaultMix(0.0f)
            obj.setAnimation(0, "animation", true, false)
            var animator = SpineAnimator(obj)
            animator.setDefaultAnimation("animation")
            var actor = WalkingCreatureActor(village.view, animator)
            actor.name = "stick"
            actor.isZOrderUpdateEnabled = true
            // The actor joins the container hidden, so it is not drawn until something makes it
            // visible.
            actor.setVisible(false)
            actor.setScale(0.5f)
            actor.worldX = 0.0f
            actor.worldZ = 400.0f
            actor.updateHitRect()
            actor.onTap.add(village.skinCycleListener)
            village.container.addChild(actor)
        }
    }
}
