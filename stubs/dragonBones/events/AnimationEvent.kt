/*
 * Stand-in for the skeletal runtime's animation event (DragonBones, no served package offers it): an
 * armature dispatches it as "loopComplete" at the end of each loop and "complete" at the end of
 * its last one, naming the animation.
 */
package dragonBones.events

import rs.lib.mp.event.Event

class AnimationEvent(type: String, val animationName: String?) : Event(type) {
    companion object {
        const val LOOP_COMPLETE = "loopComplete"
        const val COMPLETE = "complete"
    }
}
