package rs.lib.mp.spine

/**
 * Receives the Spine runtime's animation events for an animation state or one track entry: type is
 * the runtime's event type (start, interrupt, end, complete, dispose, event) and name the user
 * event's name.
 */
abstract class SpineAnimationStateListener {
    abstract fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String)
}
