/*
 * Loads the town's actor graphics as one composite task: a sprite tree from disk and an armature
 * registry for people, cats and dogs. Once the composite succeeds, the sprite tree is attached to
 * the armature registry so the skeletons can draw from it. Both child tasks are created in doInit,
 * so the getters work only after doInit has run.
 */
package yo.lib.gl.town.street

import observable.LandscapeContext
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.gl.dragonBones.ArmatureLoadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class ClassicTownActorsPreloadTask(private val context: LandscapeContext) : CompositeTask() {
    private lateinit var spriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureLoadTask

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (!isSuccess()) return
        getArmatureFactoryCollection().setSpriteTree(checkNotNull(spriteTreeLoadTask.spriteTree))
    }

    override fun doInit() {
        val path = "landscape/share/town/actors"
        val value = SpriteTreeDiskLoadTask(context.renderer, path, 2)
        add(value)
        spriteTreeLoadTask = value

        val task = ArmatureLoadTask("landscape/share/town" + "/man")
        // These skeleton scales work out to about 0.373 for people and dogs and about 0.533 for
        // the cat.
        task.loadSkeletons(arrayOf("gentleman", "woman", "boy", "girl"), 0.28f * 2 / 1.5f)
        task.loadSkeletons(arrayOf("landscape/share/town" + "/animals" + "/cat"), 0.4f * 2 / 1.5f)
        task.loadSkeletons(arrayOf("landscape/share/town" + "/animals" + "/dog"), 0.28f * 2 / 1.5f)
        add(task)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // The finished armature task leaves the composite, but its result stays reachable
                // through the field.
                remove(armatureFactoryCollectionLoadTask)
            }
        }
        armatureFactoryCollectionLoadTask = task
    }

    fun getSpriteTree(): SpriteTree {
        return checkNotNull(spriteTreeLoadTask.spriteTree)
    }

    fun getArmatureFactoryCollection(): ArmatureFactoryRegistry {
        return armatureFactoryCollectionLoadTask.result
    }
}
