/*
 * Wraps a native Spine animation state pointer: each method forwards cptr and its arguments to the
 * native spineApi, and calls that return a track-entry pointer wrap it in SpineTrackEntry. The
 * companion onEvent turns raw state and entry pointers into new wrappers and passes them, with the
 * track index and event name, to the given listener.
 */
package rs.lib.mp.spine

import app.common.AndroidNativeHolder
import app.common.Log2

class SpineAnimationState(val cptr: Long) {
    /**
     * As in SpineAnimationData, negative pointers are treated as null too, but only zero is
     * logged.
     */
    val isNull = cptr <= 0

    init {
        if (cptr == 0L) Log2.warning("SpineAnimationState ptr = null")
    }

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val ptr = AndroidNativeHolder.getAndroidNative().spineApi.animStateAddAnimation(cptr, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(ptr)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val ptr = AndroidNativeHolder.getAndroidNative().spineApi.animStateAddEmptyAnimation(cptr, trackIndex, mixDuration, delay)
        return SpineTrackEntry(ptr)
    }

    /**
     * A zero pointer means the track has no current entry, so null is returned instead of a
     * wrapper.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val ptr = AndroidNativeHolder.getAndroidNative().spineApi.animStateGetCurrent(cptr, trackIndex)
        if (ptr == 0L) return null
        return SpineTrackEntry(ptr)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val ptr = AndroidNativeHolder.getAndroidNative().spineApi.animStateSetAnimation(cptr, trackIndex, animationName, loop)
        return SpineTrackEntry(ptr)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val ptr = AndroidNativeHolder.getAndroidNative().spineApi.animStateSetEmptyAnimation(cptr, trackIndex, mixDuration)
        return SpineTrackEntry(ptr)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateSetListener(cptr, listener)
    }

    fun clearTrack(trackIndex: Int) {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateClearTracks(cptr)
    }

    fun disableQueue() {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateEnableQueue(cptr)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateSetEmptyAnimations(cptr, mixDuration)
    }

    fun setTimeScale(timeScale: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.animStateSetTimeScale(cptr, timeScale)
    }

    companion object {

        /**
         * A new SpineAnimationState is made on each call, and since the class does not override
         * equals, it is not == to other wrappers of the same pointer.
         */
        fun onEvent(listener: SpineAnimationStateListener, `as`: Long, trackIndex: Int, entry: Long, name: String) {
            listener.onEvent(SpineAnimationState(`as`), trackIndex, SpineTrackEntry(entry), name)
        }

    }

}
