package rs.lib.mp.spine

import common.LandscapeScreen

/**
 * Thin handle to a native track entry. The pointer is not checked, so callers should test isNull
 * before using a zero pointer.
 */
class SpineTrackEntry(private val cptr: Long) {

    val isNull = cptr == 0L

    fun setListener(listener: SpineAnimationStateListener) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetListener(cptr, listener)
    }

    fun getAnimationName(): String {
        return LandscapeScreen.getNativeBridges().spineApi.trackEntryGetAnimationName(cptr)
    }

    fun getTrackRemainingTime(): Float {
        return LandscapeScreen.getNativeBridges().spineApi.trackEntryGetTrackRemainingTime(cptr)
    }

    fun getTrackTime(): Float {
        return LandscapeScreen.getNativeBridges().spineApi.trackEntryGetTrackTime(cptr)
    }

    fun isComplete(): Boolean {
        return LandscapeScreen.getNativeBridges().spineApi.trackEntryIsComplete(cptr)
    }

    fun setAlpha(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetAlpha(cptr, v)
    }

    fun setAnimationEnd(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetAnimationEnd(cptr, v)
    }

    fun setAnimationLast(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetAnimationLast(cptr, v)
    }

    fun setAnimationStart(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetAnimationStart(cptr, v)
    }

    fun setDelay(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetDelay(cptr, v)
    }

    fun setLoop(v: Boolean) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetLoop(cptr, v)
    }

    fun setMixDuration(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetMixDuration(cptr, v)
    }

    fun setMixTime(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetMixTime(cptr, v)
    }

    fun setReverse(v: Boolean) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetReverse(cptr, v)
    }

    fun setShortestRotation(v: Boolean) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetShortestRotation(cptr, v)
    }

    fun setTimeScale(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetTimeScale(cptr, v)
    }

    fun setTrackEnd(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetTrackEnd(cptr, v)
    }

    fun setTrackTime(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.trackEntrySetTrackTime(cptr, v)
    }

    companion object {
        /**
         * Entry point for native callbacks: raw pointers are wrapped in new objects on each event,
         * so wrappers from different events are not the same instance.
         */
        fun onEvent(listener: SpineAnimationStateListener, animationState: Long, type: Int, e: Long, name: String) {
            listener.onEvent(SpineAnimationState(animationState), type, SpineTrackEntry(e), name)
        }
    }
}
