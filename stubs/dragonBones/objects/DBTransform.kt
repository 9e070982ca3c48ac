/*
 * Stand-in for the skeletal runtime's bone transform (DragonBones, no served package offers it): a
 * bone's place, skew (degrees) and scale, as its armature's data and the bone's origin hold it.
 */
package dragonBones.objects

class DBTransform(
    @JvmField var x: Float = 0f,
    @JvmField var y: Float = 0f,
    @JvmField var skewX: Float = 0f,
    @JvmField var skewY: Float = 0f,
    @JvmField var scaleX: Float = 1f,
    @JvmField var scaleY: Float = 1f
) {
    fun copy(): DBTransform = DBTransform(x, y, skewX, skewY, scaleX, scaleY)
}
