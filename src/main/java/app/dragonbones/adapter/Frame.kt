/*
 * Declares a keyframe's transform, display index, visibility, action and event strings, duration
 * as text, and scale offsets.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Frame(native: Any) : FbDisplayObject(native) {
    abstract val transform: Transform?
    abstract val action: String?
    abstract val displayIndex: Int
    abstract val duration: String?
    abstract val event: String?
    abstract val hide: Boolean
    abstract val scXOffset: Float
    abstract val scYOffset: Float

}
