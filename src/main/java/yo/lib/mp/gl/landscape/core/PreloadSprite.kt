/*
 * Shows a sprite built from a disk-loaded sprite tree while the part is attached and its subclass
 * reports ready. updateAttached reacts only to changes in readiness: losing it detaches the
 * sprite, and gaining it either starts the one-time load or attaches from a load that has already
 * finished. A load that ends later attaches through the callback, but only if it succeeded and the
 * part is still attached and ready.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

abstract class PreloadSprite(private val filePath: String, name: String, id: String?) : LandscapePart(name, id) {
    /**
     * Last readiness seen by updateAttached; doDetach clears it so the next attach starts from not
     * ready.
     */
    private var wasAttached = false
    private var spriteLoadTask: SpriteTreeLoadTask? = null
    protected var sprite:DisplayContainer? = null
    private val preloadListener: Task.Callback
    var scale: Float = 1f

    init {
        preloadListener = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                if (spriteLoadTask!!.isCancelled) {
                    return
                }

                // A failed load has no tree either, so the sprite stays absent.
                if (spriteLoadTask!!.error != null) return

                // The part may have been detached or lost readiness while the load ran; a later
                // ready change attaches through checkPreload instead.
                if (!isAttached) return

                if (!this@PreloadSprite.isReady()) return

                attachSprite()
            }
        }
    }


    private fun attachSprite() {
        require(sprite == null)
        val spriteTree = checkNotNull(spriteLoadTask!!.spriteTree)
        require(isReady())
        sprite = createSprite(spriteTree)
        container.addChild(sprite!!)
        onSpriteAttached()
    }

    private fun startPreload() {
        // The load runs at most once per instance, and later attaches reuse its finished tree.
        if (spriteLoadTask != null) {
            return
        }

        val task = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        task.onFinishCallback = preloadListener
        spriteLoadTask = task
        task.start()
    }

    private fun detachSprite() {
        // Lets the subclass release what it holds before the sprite leaves its parent.
        if(sprite == null) return
        releaseSprite()
        checkNotNull(sprite!!.parent).removeChild(sprite!!)
        sprite = null
    }

    private fun checkPreload() {
        var task = spriteLoadTask
        if (task == null) {
            startPreload()
            return
        }

        // A running load attaches through preloadListener when it ends.
        if (task.isRunning) {
            return
        }

        if (task.error != null) {
            return
        }

        attachSprite()
    }

    override fun doDetach() {
        if (wasAttached) {
            wasAttached = false
            detachSprite()
        }
    }

    override fun doDispose() {
        var task = this.spriteLoadTask
        if (task == null) return
        if (task.isRunning) {
            task.cancel()
        }
        task.dispose()
    }


    protected fun updateAttached() {
        var isReady = isReady()
        if (wasAttached == isReady) {
            return
        }
        wasAttached = isReady
        if (!isReady) {
            detachSprite()
        } else {
            checkPreload()
        }
    }

    override fun doAttach() {
        updateAttached()
    }


    protected abstract fun onSpriteAttached()

    protected abstract fun releaseSprite()

    protected abstract fun createSprite(spriteTree: SpriteTree): DisplayContainer

    protected abstract fun isReady(): Boolean
}
