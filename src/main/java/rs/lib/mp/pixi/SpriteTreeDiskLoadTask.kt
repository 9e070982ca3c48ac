/*
 * Loads a sprite tree from two files sharing one path, as child tasks of this composite task:
 * path.png holds the texture and path.bin the node tree. When both succeed, doFinish names the
 * texture after the path and wraps both in a SpriteTree, whose dispose also disposes the texture.
 * On failure, any loaded texture is disposed.
 */
package rs.lib.mp.pixi

import app.landscape.buildings.FbDobTreeTask
import app.landscape.buildings.FbLoader
import app.landscape.buildings.MpFbDisplayObject
import app.state.UrlPath
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask (
    renderer: MpPixiRenderer,
    private val path: String,
    private val priority: Int
) : SpriteTreeLoadTask(renderer) {

    private lateinit var textureLoadTask: PixiTextureTask
    private lateinit var dobTreeTask: FbDobTreeTask
    private var dobTreeNode: MpFbDisplayObject? = null

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Nothing to build if the task never started.
        if (!isStarted()) return
        val success = isSuccess()
        if (!success) {
            // doInit may cancel before the texture task exists.
            if (::textureLoadTask.isInitialized) {
                textureLoadTask.texture?.dispose()
            }
            return
        }
        val node = dobTreeTask.result as MpFbDisplayObject
        dobTreeNode = node
        val texture = textureLoadTask.requiredTexture
        texture.name = path
        spriteTree = SpriteTree(texture, node)
    }



    override fun doInit() {
        // A disposed renderer cancels the task before any child is added. priority applies only to
        // the texture load.
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        textureLoadTask = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForLocator(renderer,
            UrlPath("$path.png")).apply {
            this.priority = this@SpriteTreeDiskLoadTask.priority
            this@SpriteTreeDiskLoadTask.add(this)
        }
        dobTreeTask = FbLoader.load(UrlPath("$path.bin"), "FbDisplayObject").apply {
            this@SpriteTreeDiskLoadTask.add(this)
        }


    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }
}
