/*
 * Backs Transform with an FbTransform, reading each value on every access and renaming the short
 * native fields: skX, skY, scX and scY become the skew and scale properties.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbTransform

class TransformAdapter(private val nativeTransform: FbTransform) : Transform(nativeTransform) {
    override val x: Float
        get() = nativeTransform.x

    override val y: Float
        get() = nativeTransform.y

    override val skewX: Float
        get() = nativeTransform.skX

    override val skewY: Float
        get() = nativeTransform.skY

    override val scaleX: Float
        get() = nativeTransform.scX

    override val scaleY: Float
        get() = nativeTransform.scY

    /**
     * px and py are passed on as nullable strings, not floats.
     */
    override val positionX: String?
        get() = nativeTransform.px

    override val positionY: String?
        get() = nativeTransform.py

}
