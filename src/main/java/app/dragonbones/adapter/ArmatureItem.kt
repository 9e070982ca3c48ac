/*
 * Declares one armature item's name, optional skin, and indexed animations and bones with their
 * counts; lookups may yield null.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class ArmatureItem(native: Any) : FbDisplayObject(native) {
    abstract val skin: Skin?
    abstract fun getAnimation(index: Int):Animation2?
    abstract fun getBone(index: Int):Bone2?

    abstract val animationCount: Int
    abstract val boneCount: Int
    abstract val name: String?

}
