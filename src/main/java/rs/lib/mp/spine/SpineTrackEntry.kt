/*
 * Wraps a native track entry pointer. Each setter or getter forwards to the native spine API with
 * cptr. The companion onEvent receives raw pointers with an event type and name: it wraps the
 * state and entry in fresh objects and hands them to the listener. listener and isReverse keep
 * Kotlin-side copies written through their setters, while animationName asks the native side on
 * every read.
 */
package rs.lib.mp.spine

import app.common.AndroidNativeHolder

class SpineTrackEntry(private val cptr: Long) {

    /**
     * Only 0 counts as null here, whereas SpineSkeleton also treats negative pointers as null.
     */
    val isNull = cptr == 0L

    fun setListener(listener: SpineAnimationStateListener) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetListener(cptr, listener)
    }

    fun getAnimationName(): String {
        return AndroidNativeHolder.getAndroidNative().spineApi.trackEntryGetAnimationName(cptr)
    }

    fun getTrackRemainingTime(): Float {
        return AndroidNativeHolder.getAndroidNative().spineApi.trackEntryGetTrackRemainingTime(cptr)
    }

    fun getTrackTime(): Float {
        return AndroidNativeHolder.getAndroidNative().spineApi.trackEntryGetTrackTime(cptr)
    }

    fun isComplete(): Boolean {
        return AndroidNativeHolder.getAndroidNative().spineApi.trackEntryIsComplete(cptr)
    }

    fun setAlpha(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetAlpha(cptr, v)
    }

    fun setAnimationEnd(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetAnimationEnd(cptr, v)
    }

    fun setAnimationLast(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetAnimationLast(cptr, v)
    }

    fun setAnimationStart(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetAnimationStart(cptr, v)
    }

    fun setDelay(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetDelay(cptr, v)
    }

    fun setLoop(v: Boolean) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetLoop(cptr, v)
    }

    fun setMixDuration(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetMixDuration(cptr, v)
    }

    fun setMixTime(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetMixTime(cptr, v)
    }

    fun setReverse(v: Boolean) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetReverse(cptr, v)
    }

    fun setShortestRotation(v: Boolean) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetShortestRotation(cptr, v)
    }

    fun setTimeScale(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetTimeScale(cptr, v)
    }

    fun setTrackEnd(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetTrackEnd(cptr, v)
    }

    fun setTrackTime(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.trackEntrySetTrackTime(cptr, v)
    }

    companion object {
        /**
         * Each event builds new wrappers, so the entry passed on is a different object from any
         * held elsewhere, and its listener and isReverse fields start at their defaults.
         */
        fun onEvent(listener: SpineAnimationStateListener, animationState: Long, type: Int, e: Long, name: String) {
            listener.onEvent(SpineAnimationState(animationState), type, SpineTrackEntry(e), name)
        }
    }

    /**
     * The listener last set on this entry (see [setListener]).
     */
    var listener: SpineAnimationStateListener? = null
        @JvmName("listenerValue") get
        /**
         * Assigning null stores it but sends nothing, so the listener set earlier on the native
         * side stays in place.
         */
        @JvmName("listenerAssign") set(value) {
            field = value
            if (value != null) setListener(value)
        }

    /**
     * Whether the entry plays backwards (see [setReverse]).
     */
    var isReverse: Boolean = false
        /**
         * Calling setReverse directly does not update this field.
         */
        @JvmName("reverseAssign") set(value) {
            field = value
            setReverse(value)
        }

    val animationName: String
        @JvmName("animationNameValue") get() = getAnimationName()
}
