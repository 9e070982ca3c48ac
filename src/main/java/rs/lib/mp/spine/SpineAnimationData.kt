/*
 * Wraps a native Spine animation-data pointer and forwards mix durations to the native spineApi.
 */
package rs.lib.mp.spine

import app.common.AndroidNativeHolder
import app.common.Log2

class SpineAnimationData(val cptr: Long) {
    /**
     * Zero or negative pointers count as null; only zero is logged.
     */
    val isNull: Boolean = cptr <= 0

    init {
        if (cptr == 0L) Log2.warning("SpineAnimationData ptr = null")
    }

    fun setMix(fromName: String, toName: String, duration: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.animDataSetMix(cptr, fromName, toName, duration)
    }

    fun setDefaultMix(mix: Float) {
        AndroidNativeHolder.getAndroidNative().spineApi.animDataSetDefaultMix(cptr, mix)
    }

}
