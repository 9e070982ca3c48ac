/*
 * Stand-in for the skeletal runtime's data parser (DragonBones, no served package offers it): reads an
 * armature file, through app.dragonbones.adapter's wrappers, into DragonBonesData.
 */
package dragonBones.objects.fb

import dragonBones.objects.DragonBonesData
import dragonBones.objects.DBTransform
import app.dragonbones.adapter.Armature2
import app.dragonbones.adapter.Transform

object DragonBonesDataParser {
    fun parseSkeletonData(armature: Armature2): DragonBonesData {
        val data = DragonBonesData(armature.frameRate)
        for (i in 0 until armature.armatureCount) {
            val item = armature.getArmatureItem(i) ?: continue
            val itemData = DragonBonesData.ArmatureData(item.name ?: continue)
            for (k in 0 until item.boneCount) {
                val bone = item.getBone(k) ?: continue
                itemData.bones.add(DragonBonesData.BoneData(bone.name ?: continue, bone.parent, toTransform(bone.transform)))
            }
            val skin = item.skin
            if (skin != null) {
                for (k in 0 until skin.slotCount) {
                    val slot = skin.getSlot(k) ?: continue
                    itemData.slots.add(DragonBonesData.SlotData(slot.name ?: continue, slot.parent, slot.display?.name))
                }
            }
            for (k in 0 until item.animationCount) {
                val animation = item.getAnimation(k) ?: continue
                val name = animation.name ?: continue
                // Only the name, duration and loop of each animation are kept. The animation's
                // timelines and frames are not read, unlike the DragonBones parser, which builds
                // bone timelines from them.
                itemData.animations[name] = DragonBonesData.AnimationData(name, animation.duration, animation.loop)
            }
            data.armatures[itemData.name] = itemData
        }
        return data
    }

    private fun toTransform(t: Transform?): DBTransform {
        if (t == null) return DBTransform()
        return DBTransform(t.x, t.y, t.skewX, t.skewY, t.scaleX, t.scaleY)
    }
}
