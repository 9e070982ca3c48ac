/*
 * Declares what a timeline exposes: indexed frames, plus its name, offset, position and scale as
 * read-only values.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

/**
 * Wraps a native timeline with indexed frames.
 */
abstract class Timeline(native: Any) : FbDisplayObject(native) {
    abstract fun getFrame(index: Int): Frame?

    abstract val frameCount: Int
    abstract val name: String?
    abstract val offset: Float
    /**
     * Unlike Transform's string positions, these are floats.
     */
    abstract val positionX: Float
    abstract val positionY: Float
    abstract val scale: Float

}
