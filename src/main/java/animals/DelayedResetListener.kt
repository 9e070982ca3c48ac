/*
 * Listens on a Spine animation track and, when an event of type 3 arrives, posts a switch of the
 * controller to state 4 with argument 0 through the renderer.
 */
package animals

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

class DelayedResetListener internal constructor(private val controller: SpineWalkController) : SpineAnimationStateListener() {
    override fun onEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, name: String) {
        if (eventType == 3) {
            // apply the state later through the renderer
            controller.landscapeView.renderer.post {
                controller.applyState(4, 0)
            }
        }
    }
}
