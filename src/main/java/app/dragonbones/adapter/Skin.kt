/*
 * Declares a skin's name and its indexed, possibly null, slots with their count.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Skin(native: Any) : FbDisplayObject(native) {
    abstract fun getSlot(index: Int): Slot?

    abstract val name: String?
    abstract val slotCount: Int

}
