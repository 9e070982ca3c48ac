/*
 * Declares a display's name, type string and optional transform.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Display(native: Any) : FbDisplayObject(native) {
    abstract val transform: Transform?
    abstract val name: String?
    abstract val type: String?

}
