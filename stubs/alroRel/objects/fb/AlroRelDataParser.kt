/*
 * Stand-in for the skeletal runtime's data parser (alroRel, no served package offers it): reads an
 * armature file, through app.alrorel.adapter's wrappers, into AlroRelData.
 */
package alroRel.objects.fb

import alroRel.objects.AlroRelData
import alroRel.objects.DBTransform
import app.alrorel.adapter.Armature2
import app.alrorel.adapter.Transform

object AlroRelDataParser {
    fun parseSkeletonData(armature: Armature2): AlroRelData {
        val data = AlroRelData(armature.frameRate)
        for (i in 0 until armature.armatureCount) {
            val item = armature.getArmatureItem(i) ?: continue
            val itemData = AlroRelData.ArmatureData(item.name ?: continue)
            for (k in 0 until item.boneCount) {
                val bone = item.getBone(k) ?: continue
                itemData.bones.add(AlroRelData.BoneData(bone.name ?: continue, bone.parent, toTransform(bone.transform)))
            }
            val skin = item.skin
            if (skin != null) {
                for (k in 0 until skin.slotCount) {
                    val slot = skin.getSlot(k) ?: continue
                    itemData.slots.add(AlroRelData.SlotData(slot.name ?: continue, slot.parent, slot.display?.name))
                }
            }
            for (k in 0 until item.animationCount) {
                val animation = item.getAnimation(k) ?: continue
                val name = animation.name ?: continue
                itemData.animations[name] = AlroRelData.AnimationData(name, animation.duration, animation.loop)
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
