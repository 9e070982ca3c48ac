/*
 * Backs Armature2 with an FbArmature, reading each value from it on every call and wrapping each
 * non-null native item in a new ArmatureItemAdapter per lookup.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbArmature

class ArmatureAdapter(private val nativeArmature: FbArmature) : Armature2(nativeArmature) {
    override fun getArmatureItem(index: Int): ArmatureItem? {
        val item = nativeArmature.armature(index)
        return if (item != null) ArmatureItemAdapter(item) else null
    }

    override val armatureCount: Int
        get() = nativeArmature.armatureLength

    override val frameRate: Int
        get() = nativeArmature.frameRate

    override val name: String?
        get() = nativeArmature.name

}
