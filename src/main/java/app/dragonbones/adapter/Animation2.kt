/*
 * Declares read-only access to an animation's name, timing values, frames and timelines; each
 * indexed lookup may return null.
 */
package app.dragonbones.adapter

import app.dragonbones.core.FbDisplayObject

abstract class Animation2(native: Any) : FbDisplayObject(native) {
    abstract fun getFrame(index: Int): Frame?
    abstract fun getTimeline(index: Int): Timeline?
    abstract val duration: Float
    abstract val frameCount: Int
    abstract val loop: Int
    abstract val name: String?
    abstract val scale: Int
    abstract val timelineCount: Int

}
