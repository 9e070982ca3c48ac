/*
 * Declares a slot's name, parent name and optional display.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Slot(native: Any) : FbDisplayObject(native) {
    abstract val name: String?
    abstract val display: Display?
    abstract val parent: String?

}
