/*
 * Keeps the list of textures registered for one renderer and rebuilds them after their GL handles
 * are lost. registerTexture and unregisterTexture must run on the renderer's thread.
 * invalidateTextures marks every texture as having no GL handle and runs the create tasks of their
 * render contexts in one TaskGroup, exposed as reloadTask. Unregistering defers the GL deletion to
 * the renderer's pending queue, which renderFrame runs at its start.
 */
package rs.lib.mp.pixi

import app.common.Log2
import app.diagnostics.CrashReporter
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskGroup

open class MpTextureManager(val renderer: MpPixiRenderer) {

    /**
     * Set to 0 by invalidateTextures; the renderer's textureMemoryMb divides it by 1024 twice.
     */
    var reloadCount: Int = 0

    var reloadTask: TaskGroup? = null
        private set

    @JvmField
    val onInvalidated = Signal<Any>()

    fun hasTexture(texture: MpTexture): Boolean {
        return textures.contains(texture)
    }

    open fun reset() {
        textures.clear()
        this.reloadTask = null
    }

    var textures = ArrayList<MpTexture>()
        private set

    fun invalidateTextures() {
        if (Flags.enabled) {
            Log2.log("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + this.textures.size + ", name=" + renderer.name)
        }
        reloadCount = 0
        val reloadGroup = TaskGroup()
        reloadGroup.setName("TextureManager.ReloadTask")
        reloadTask = reloadGroup
        val size = textures.size
        for (i in 0 until size) {
            val texture = textures[i]
            // -1 marks no GL handle, so an already queued delete from unregisterTexture skips this
            // texture.
            texture.glTexture = -1
            val context = texture.renderContext
            if (context != null) {
                // Textures without a render context are marked but not reloaded.
                reloadGroup.add(context.create(), true)
            }
        }
        // Listeners run before the group starts and can already read the new reloadTask.
        this.onInvalidated.dispatch(null)
        reloadGroup.start()
    }

    fun loadTexture(path: String, width: Int, height: Int = 0): MpBitmapTextureLoadTask {
        return loadTextureWith(renderer, path, width, height)
    }

    fun loadTextureWith(renderer: MpPixiRenderer, path: String, width: Int, height: Int = 0): MpBitmapTextureLoadTask {
        val task = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, path)
        task.setWidth(width)
        task.setHeight(height)
        task.start()
        return task
    }

    fun registerTexture(texture: MpTexture) {
        if (renderer.isDisposed()) {
            CrashReporter.recordException(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        renderer.threadController.checkThread()
        if (Flags.enabled) {
            Log2.log("registerTexture(), name=" + texture.name + ", renderer.name=" + renderer.name)
        }
        // A second registration of the same texture throws; hasTexture can be checked first.
        if (textures.contains(texture)) {
            throw RuntimeException("Texture is already registered")
        }
        textures.add(texture)
    }

    open fun onDispose() {
    }

    fun unregisterTexture(texture: MpTexture) {
        renderer.threadController.checkThread()
        if (texture.hasGlTexture()) {
            renderer.enqueuePending {
                // Checked again when the action runs: invalidateTextures may have cleared the
                // handle since it was queued.
                if (texture.glTexture != -1) {
                    texture.deleteGlTexture()
                }
            }
        } else if (Flags.enabled) {
            Log2.log("Unregister texture, texture was not bind, name=" + texture.name + ", skipped, name=" + renderer.name)
        }
        textures.remove(texture)
    }
}
