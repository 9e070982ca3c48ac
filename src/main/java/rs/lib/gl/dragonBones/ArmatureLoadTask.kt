/*
 * Loads a texture atlas and a batch of skeleton binaries in parallel and combines them into an
 * ArmatureFactoryRegistry. loadSkeletons must queue the skeleton tasks before doInit runs, because
 * doInit adds them as children, plus an atlas task when a renderer is set. After a successful
 * finish, doFinish parses each skeleton into DragonBonesData and applies the scale recorded for
 * it. It then registers the data under the task name, removes the child task and stores the
 * registry in result.
 */
package rs.lib.gl.dragonBones

import dragonBones.objects.fb.DragonBonesDataParser

import app.landscape.buildings.FbDobTreeTask
import app.landscape.buildings.FbLoader

import app.dragonbones.adapter.Armature2

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.TaskEvent

import app.state.UrlPath

class ArmatureLoadTask(basePath: String) : ParallelTask() {
    lateinit var result: ArmatureFactoryRegistry
    /**
     * The trailing slash lets file names be appended directly.
     */
    private val basePath = "$basePath/"
    private var renderer: MpPixiRenderer? = null
    private var atlasPath: String? = null
    private var atlasTask: SpriteTreeDiskLoadTask? = null
    private var skeletonTasks = ArrayList<FbDobTreeTask>()
    private val skeletonScales = HashMap<FbDobTreeTask, Float>()
    private var startTime: Long = 0

    init {
        name = "ArmatureFactoryCollectionLoadTask(), basePath=$basePath"
    }

    override fun doFinish(e: TaskEvent) {
        // On failure, result stays unset and reading it throws.
        if (!isSuccess) return
        val atlasTask: SpriteTreeLoadTask? = atlasTask
        // Without an atlas task the registry gets a null sprite tree, and getOrCreateFactory
        // throws until a tree is set.
        val spriteTree = atlasTask?.let { checkNotNull(it.spriteTree) }
        val armatureFactoryRegistry = ArmatureFactoryRegistry(spriteTree)
        val n = skeletonTasks.size
        for (i in 0 until n) {
            val task = skeletonTasks[i]
            val name = checkNotNull(task.name)
            val skeletonData = DragonBonesDataParser.parseSkeletonData(task.mpObject as Armature2)
            // Each skeleton keeps the scale passed to the loadSkeletons call that queued it.
            skeletonData.scale = checkNotNull(skeletonScales[task])
            armatureFactoryRegistry.addSkeletonData(name, skeletonData)
            remove(task)
        }
        result = armatureFactoryRegistry
    }

    override fun doInit() {
        renderer?.let { renderer ->
            atlasTask = SpriteTreeDiskLoadTask(renderer, basePath + atlasPath, 4).also { add(it) }
        }
        val n = skeletonTasks.size
        for (i in 0 until n) {
            val task = skeletonTasks[i]
            add(task)
        }
    }

    override fun doStart() {
        super.doStart()
        startTime = System.currentTimeMillis()
    }

    fun loadSkeletons(urls: Array<String>, scale: Float) {
        val n = urls.size
        for (i in 0 until n) {
            var baseUrl = basePath
            var url = urls[i]
            val k = url.lastIndexOf("/")
            if (k != -1) {
                baseUrl = url.substring(0, k + 1)
                url = url.substring(k + 1)
            }
            val task = FbLoader.load(UrlPath("assets://$baseUrl$url.bin"), "FbArmature")
            task.name = url
            skeletonScales[task] = scale
            skeletonTasks.add(task)
        }
    }

    companion object {
    }
}
