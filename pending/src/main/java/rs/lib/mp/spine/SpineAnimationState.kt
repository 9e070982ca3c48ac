package rs.lib.mp.spine

import core.SpineNative
import core.warning

/**
 * Wraps a native animation-state pointer; every method forwards cptr to the SpineNative api.
 */
class SpineAnimationState(val cptr: Long) {
    /**
     * Any non-positive pointer counts as null; only zero is warned about.
     */
    val isNull = cptr <= 0

    init {
        if (cptr == 0L) warning("SpineAnimationState ptr = null")
    }

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val ptr = SpineNative.get().api.animStateAddAnimation(cptr, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(ptr)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val ptr = SpineNative.get().api.animStateAddEmptyAnimation(cptr, trackIndex, mixDuration, delay)
        return SpineTrackEntry(ptr)
    }

    /**
     * Unlike the add and set methods, a zero native entry here yields null instead of a wrapper.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val ptr = SpineNative.get().api.animStateGetCurrent(cptr, trackIndex)
        if (ptr == 0L) return null
        return SpineTrackEntry(ptr)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val ptr = SpineNative.get().api.animStateSetAnimation(cptr, trackIndex, animationName, loop)
        return SpineTrackEntry(ptr)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val ptr = SpineNative.get().api.animStateSetEmptyAnimation(cptr, trackIndex, mixDuration)
        return SpineTrackEntry(ptr)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        SpineNative.get().api.animStateSetListener(cptr, listener)
    }

    fun clearTrack(trackIndex: Int) {
        SpineNative.get().api.animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        SpineNative.get().api.animStateClearTracks(cptr)
    }

    fun disableQueue() {
        SpineNative.get().api.animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        SpineNative.get().api.animStateEnableQueue(cptr)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        SpineNative.get().api.animStateSetEmptyAnimations(cptr, mixDuration)
    }

    fun setTimeScale(timeScale: Float) {
        SpineNative.get().api.animStateSetTimeScale(cptr, timeScale)
    }

    companion object {

        /**
         * Called with raw pointers; builds fresh wrappers for the state and entry on each event,
         * so wrapper identity is not stable across calls.
         */
        fun onEvent(listener: SpineAnimationStateListener, `as`: Long, trackIndex: Int, entry: Long, name: String) {
            listener.onEvent(SpineAnimationState(`as`), trackIndex, SpineTrackEntry(entry), name)
        }

    }

}
