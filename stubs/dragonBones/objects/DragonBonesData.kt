/*
 * Stand-in for the skeletal runtime's skeleton data (DragonBones, no served package offers it): the
 * armatures of one skeleton file, each with its bones, skin slots and animations, as
 * DragonBonesDataParser reads them; ArmatureFactory builds armatures from it.
 */
package dragonBones.objects

class DragonBonesData(val frameRate: Int) {
    var scale = 1f
    val armatures = LinkedHashMap<String, ArmatureData>()

    class ArmatureData(val name: String) {
        val bones = ArrayList<BoneData>()
        val slots = ArrayList<SlotData>()
        val animations = LinkedHashMap<String, AnimationData>()
    }

    class BoneData(val name: String, val parent: String?, val transform: DBTransform)

    class SlotData(val name: String, val parent: String?, val displayName: String?)

    /**
     * duration in frames of the skeleton's frame rate; loop 0 repeats for ever.
     */
    class AnimationData(val name: String, val duration: Float, val loop: Int)

    fun dispose() {
        armatures.clear()
    }
}
