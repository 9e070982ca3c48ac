/*
 * Declares a transform's numeric x, y, skew and scale values, plus positionX and positionY as
 * strings that may be null.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Transform(native: Any) : FbDisplayObject(native) {
    abstract val x: Float
    abstract val y: Float
    abstract val skewX: Float
    abstract val skewY: Float
    abstract val scaleX: Float
    abstract val scaleY: Float
    abstract val positionX: String?
    abstract val positionY: String?

}
