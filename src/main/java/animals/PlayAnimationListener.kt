/*
 * When the track it listens on reports an event of type 3, it replays the controller's base
 * animation animName with both flags true.
 */
package animals

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

class PlayAnimationListener internal constructor(private val controller: SpineWalkController, private val animName: String) : SpineAnimationStateListener() {
    override fun onEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String) {
        if (eventType == 3) {
            controller.playBaseAnim(animName, true, true)
        }
    }
}
