package rs.lib.mp.spine

import core.SpineNative
import core.warning

/**
 * Wraps a native animation-data pointer; a zero pointer only logs a warning, calls still pass it
 * through.
 */
class SpineAnimationData(val cptr: Long) {
    /**
     * Any non-positive pointer counts as null, though only zero is warned about.
     */
    val isNull: Boolean = cptr <= 0

    init {
        if (cptr == 0L) warning("SpineAnimationData ptr = null")
    }

    fun setMix(fromName: String, toName: String, duration: Float) {
        SpineNative.get().api.animDataSetMix(cptr, fromName, toName, duration)
    }

    fun setDefaultMix(mix: Float) {
        SpineNative.get().api.animDataSetDefaultMix(cptr, mix)
    }

}
