/*
 * Holds the SpriteTree a loading task produces; disposing the task disposes the tree and its
 * texture.
 */
package rs.lib.mp.pixi

import rs.lib.mp.task.CompositeTask

open class SpriteTreeLoadTask (protected val renderer: MpPixiRenderer) : CompositeTask() {
    var spriteTree: SpriteTree? = null

    val atlas: SpriteTree?
        get() = spriteTree

    override fun doDispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.doDispose()
    }
}
