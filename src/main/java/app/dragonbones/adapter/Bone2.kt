/*
 * Declares a bone's name, parent name, length, optional transform, and whether it inherits
 * rotation and scale.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Bone2(native: Any) : FbDisplayObject(native) {
    abstract val transform: Transform?
    abstract val inheritRotation: Boolean
    abstract val inheritScale: Boolean
    abstract val length: Int
    abstract val name: String?
    abstract val parent: String?

}
