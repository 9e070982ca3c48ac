/*
 * Backs ArmatureItem with an FbArmatureItem. Counts and name pass straight through. Skin,
 * animation and bone are wrapped in a SkinAdapter, AnimationAdapter or BoneAdapter when the native
 * value is non-null, and are null otherwise.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbArmatureItem

class ArmatureItemAdapter(private val nativeItem: FbArmatureItem) :
    ArmatureItem(nativeItem) {
    override val skin: Skin?
        get() {
            // Each read of skin builds a new SkinAdapter, so two reads give distinct objects.
            val skin = nativeItem.skin
            return if (skin != null)
                SkinAdapter(skin)
            else null
        }

    override fun getAnimation(index: Int): Animation2? {
        val animation = nativeItem.animation(index)
        return if (animation != null) AnimationAdapter(animation) else null
    }

    override fun getBone(index: Int): Bone2? {
        val bone = nativeItem.bone(index)
        return if (bone != null)
            BoneAdapter(bone)
        else null
    }

    override val animationCount: Int
        get() = nativeItem.animationLength

    override val boneCount: Int
        get() = nativeItem.boneLength

    override val name: String?
        get() = nativeItem.name

}
