/*
 * Backs Bone2 with an FbBone, reading each property from it on every access; the transform getter
 * wraps a non-null native transform in a new TransformAdapter and otherwise returns null.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbBone

class BoneAdapter(private val nativeBone: FbBone) : Bone2(nativeBone) {
    override val transform: Transform?
        get() {
            val transform = nativeBone.transform
            return if (transform != null) TransformAdapter(transform) else null
        }

    override val inheritRotation: Boolean
        get() = nativeBone.inheritRotation

    override val inheritScale: Boolean
        get() = nativeBone.inheritScale

    override val length: Int
        get() = nativeBone.length

    override val name: String?
        get() = nativeBone.name

    override val parent: String?
        get() = nativeBone.parent

}
