/*
 * Declares an armature's name, frame rate, and indexed, possibly null, armature items with their
 * count.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Armature2(native: Any) : FbDisplayObject(native) {
    abstract fun getArmatureItem(index: Int): ArmatureItem?

    abstract val armatureCount: Int
    abstract val frameRate: Int
    abstract val name: String?

}
