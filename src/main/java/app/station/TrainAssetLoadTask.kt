/*
 * Loads the train graphics as one composite task. doInit adds two child tasks: a sprite tree
 * loader for the train_collection folder and an armature loader for its skeleton. When the task
 * succeeds, doFinish gives the loaded sprite tree to the armature registry so the armatures can
 * draw from it.
 */
package app.station

import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.gl.dragonBones.ArmatureLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape

class TrainAssetLoadTask(private val landscape: Landscape) : CompositeTask() {
    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureLoadTask

    /**
     * Both getters read the child task fields, so they throw if called before doInit has run.
     */
    val armatureFactoryCollection: ArmatureFactoryRegistry
        get() = armatureFactoryCollectionLoadTask.result

    val spriteTree: SpriteTree?
        get() = spriteTreeLoadTask.spriteTree

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On failure the sprite tree is not attached, and the getters may hold no usable result.
        if (!this.isSuccess) return
        // A successful load that yields no sprite tree is treated as an error.
        val tree = spriteTree ?: throw IllegalStateException("Required value was null.")

        armatureFactoryCollection.setSpriteTree(tree)
    }

    override fun doInit() {
        spriteTreeLoadTask = SpriteTreeDiskLoadTask(landscape.renderer, landscape.rootPath + "/train_collection", 4).also { add(it) }
        val landscapeRoot = landscape.rootPath ?: throw IllegalStateException("Required value was null.")
        armatureFactoryCollectionLoadTask = ArmatureLoadTask(landscapeRoot).also {
            it.loadSkeletons(arrayOf("train_collection_skeleton"), 1 * 1.0666667f)
            add(it)
            // Drop the armature task from the children once it is done
            it.onFinishCallback = object : Task.Callback {
                override fun onFinish(e: TaskEvent) {
                        remove(armatureFactoryCollectionLoadTask)
                    }
            }
        }
    }
}
