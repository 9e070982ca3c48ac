package rs.lib.mp.spine

import app.common.Log2
import common.LandscapeScreen

class SpineSkeleton(val cptr: Long) {
    /**
     * Zero and negative pointers both count as null, though only zero is logged.
     */
    val isNull = cptr <= 0
    init {
        if(cptr == 0L) Log2.warning("SpineSkeleton ptr = null")
    }

    fun setAttachment (slotName: String, attachmentName: String) {
        LandscapeScreen.getNativeBridges().spineApi.skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    fun setSkin(skinName: String) {
        LandscapeScreen.getNativeBridges().spineApi.skeletonSetSkin(cptr, skinName)
    }

    fun getSkin(): String {
        // The native side may return null; an empty name stands for no skin.
        return LandscapeScreen.getNativeBridges().spineApi.skeletonGetSkin(cptr) ?: ""
    }

    fun setScaleX(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.skeletonSetScaleX(cptr, v)
    }

    fun setScaleY(v: Float) {
        LandscapeScreen.getNativeBridges().spineApi.skeletonSetScaleY(cptr, v)
    }

    fun setToSetupPose() {
        LandscapeScreen.getNativeBridges().spineApi.skeletonSetToSetupPose(cptr)
    }

}
