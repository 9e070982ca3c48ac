/*
 * When the grandpa skeleton load succeeds, a block posted to the landscape's thread controller
 * sets up the SpineObject: playback, the holiday skin and recoloured hat, hat_1 and wite slots. It
 * wraps the object in a walking actor driven by FishermanScript and adds it to the container. It
 * then makes it village.currentActor and calls showButtons.
 */
package animals

import creature.WalkingCreatureActor
import yo.lib.mp.gl.skeleton.spine.SpineAnimator
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.task.TaskEvent

class GrandpaLoadCallback(val task: SpineLoadTask, val village: VillageLandscape)
    : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        // Cancelled or failed loads return silently, so no actor is added and showButtons is never
        // reached.
        if (task.isCancelled() || !task.isSuccess()) {
            return
        }
        val obj = checkNotNull(task.obj)
        village.landscape.threadController.post {
            obj.playing = true
            obj.setDefaultMix(0.1f)
            obj.skeleton.setSkin("holiday")
            obj.setSlotColorTransform("hat", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
            obj.setSlotColorTransform("hat_1", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
            obj.setSlotColorTransform("wite", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
            var animator = SpineAnimator(obj)
            animator.setDefaultAnimation("walk/walk")
            var actor = WalkingCreatureActor(village.view, animator)
            actor.name = "grandpa"
            actor.isZOrderUpdateEnabled = true
            actor.setScale(0.5f)
            actor.worldX = 0.0f
            actor.worldZ = 400.0f
            actor.updateHitRect()
            // Taps on the grandpa go to the village's shared skinCycleListener.
            actor.onTap.add(village.skinCycleListener)
            actor.runScript(FishermanScript(actor))
            village.container.addChild(actor)
            village.currentActor = actor
            village.showButtons()
        }
    }
}
