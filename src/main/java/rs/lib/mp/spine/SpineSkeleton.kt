/*
 * Thin wrapper around a native skeleton pointer: each method passes cptr and its arguments to the
 * native spine API. scaleX and scaleY keep a Kotlin-side copy because only their setters reach the
 * native side. skin has no backing field and goes to the native side for both reads and writes.
 */
package rs.lib.mp.spine

import app.common.Log2
import app.common.AndroidNativeHolder

class SpineSkeleton(val cptr: Long) {
    /**
     * Negative pointers also count as null, but the warning fires only for exactly 0.
     */
    val isNull = cptr <= 0
    init {
        if(cptr == 0L) Log2.warning("SpineSkeleton ptr = null")
    }

    fun setAttachment (slotName: String, attachmentName: String) {
        AndroidNativeHolder.getAndroidNative().spineApi.skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    fun setSkin(skinName: String) {
        AndroidNativeHolder.getAndroidNative().spineApi.skeletonSetSkin(cptr, skinName)
    }

    fun getSkin(): String {
        // A null native result becomes an empty string.
        return AndroidNativeHolder.getAndroidNative().spineApi.skeletonGetSkin(cptr) ?: ""
    }

    /**
     * Calling this directly does not update the scaleX field.
     */
    fun setScaleX(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.skeletonSetScaleX(cptr, v)
    }

    fun setScaleY(v: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.skeletonSetScaleY(cptr, v)
    }

    fun setToSetupPose() {
        AndroidNativeHolder.getAndroidNative().spineApi.skeletonSetToSetupPose(cptr)
    }

    /**
     * The horizontal scale last set (-1 mirrors the skeleton); the native side only takes it.
     */
    var scaleX: Float = 1f
        @JvmName("scaleXValue") get
        @JvmName("scaleXAssign") set(value) {
            field = value
            setScaleX(value)
        }

    var scaleY: Float = 1f
        @JvmName("scaleYValue") get
        @JvmName("scaleYAssign") set(value) {
            field = value
            setScaleY(value)
        }

    /**
     * No backing field, so every read queries the native skin.
     */
    var skin: String
        @JvmName("skinValue") get() = getSkin()
        @JvmName("skinAssign") set(value) = setSkin(value)
}
