/*
 * Loads a Spine atlas, its skeleton files and the atlas texture as one composite task, then builds
 * a SpineObject from them. Each load is keyed by a hash of renderer, folder and paths in the
 * shared loadingObjects map. A later task with the same key copies the first task's object instead
 * of loading again, and waits through a NoopTask if that load is still running. remove() drops map
 * entries whose object matches a given one.
 */
package rs.lib.mp.spine

import app.common.Log2
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.BinaryFileTask
import rs.lib.mp.file.FileFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import app.util.IntFormat

class SpineLoadTask(
    var renderer: MpPixiRenderer,
    var folder: String,
    var atlasPath: String,
    var skelPaths: Array<String>
) : CompositeTask() {

    /**
     * Set when the load succeeds or a shared load's object is copied; it stays null after a failed
     * load.
     */
    var obj: SpineObject? = null

    /**
     * Computed once at construction, so later changes to the var properties leave the key
     * unchanged.
     */
    private val hash: UInt = IntFormat.hash(this.hashPath)

    /**
     * The copy gets the source's texture object, so both share one texture; nothing happens if the
     * source has no object.
     */
    private fun copyObject(task: SpineLoadTask) {
        val ob = task.obj
        if (null != ob) {
            obj = ob.copy()
            obj?.texture = ob.texture
        }

    }

    private val hashPath: String
        get() {
            // Parts are joined without separators, e.g. folder "a" with atlas "bc" and folder "ab"
            // with atlas "c" give the same string.
            var r = renderer.hashCode().toString() + folder + atlasPath
            for (skelPath in skelPaths) {
                r += skelPath
            }
            return r
        }

    override fun doInit() {

        renderer.threadController.processCallbacks()

        // An identical load is already registered, share its result
        val hash = hash
        if (loadingObjects.containsKey(hash)) {
            val loadingTask = checkNotNull(loadingObjects[hash])
            // A finished source is copied at once, and no child task is added.
            if (loadingTask.isFinished) copyObject(loadingTask)
            else {
                // This child is marked done only after the source's object has been copied.
                val manualTask = NoopTask()
                add(manualTask)
                manualTask.start()
                loadingTask.onFinishSignal.addListener(object : EventListener<TaskEvent> {
                    override fun onEvent(e: TaskEvent) {
                        copyObject(loadingTask)
                        manualTask.done()
                    }
                })
            }
            return
        }

        // Paths inside a .zip are joined with ':' and others with '/', e.g. folder "x.zip" and
        // atlas "a" give "x.zip:a.atlas".
        val relative = folder.endsWith(".zip")
        val sep = if (relative) ":" else "/"
        val folder2 = this.folder + sep
        val tasks = CompositeTask()
        // Child order matters: the atlas is at index 0 and the skeletons follow in skelPaths
        // order, and the finish listener reads them by these positions.
        tasks.add(FileFactory.createLoader(folder2 + atlasPath + ".atlas"))
        for (skel in skelPaths) {
            tasks.add(FileFactory.createLoader(folder2 + skel))
        }
        val texTask = renderer.textureManager.loadTextureWith(renderer, folder2 + atlasPath + ".png", 0)
        tasks.add(texTask)

        tasks.onFinishSignal.addListener(object : EventListener<TaskEvent> {
            override fun onEvent(e: TaskEvent) {
                // A cancelled inner load cancels this task as well; any other failure just leaves
                // obj null.
                if (tasks.isCancelled) {
                    cancel()
                    return
                }
                if (false == tasks.isSuccess) return
                val atlasTask = tasks.children[0] as BinaryFileTask
                val atlasData = atlasTask.getData()
                val skelData = ArrayList<ByteArray>()
                var i = 1
                val n = tasks.children.size
                while (i < n) {
                    // The loop stops at the first child that is not a BinaryFileTask; child i maps
                    // to skelPaths[i - 1] because index 0 is the atlas.
                    if (tasks.children[i] !is BinaryFileTask) break
                    val skelTask = tasks.children[i] as BinaryFileTask
                    val data = skelTask.getData()
                    if (data == null) {
                        Log2.warning("SpineLoadTask.doInit() Data read failed for: " + skelPaths[i - 1])
                        return
                    }
                    // Skeleton data of 16 bytes or fewer is rejected, so no object is built.
                    if (data.size <= 16) {
                        Log2.warning("SpineLoadTask.doInit() Data is too small for: " + skelPaths[i - 1])
                        return
                    }
                    skelData.add(data)
                    i++
                }
                obj = SpineObject(renderer, atlasPath, skelPaths.toList(), atlasData, skelData)
                obj!!.texture = texTask.texture
            }
        })

        // The entry is registered before the loaders start, so a task with the same hash shares
        // this load even while it runs.
        runBlocking {
            mutex.withLock {
                loadingObjects.put(hash, this@SpineLoadTask)
            }
        }
        add(tasks)
        tasks.start()
    }

    companion object {

        /**
         * Maps each load hash to its owning task, in insertion order.
         */
        internal var loadingObjects: MutableMap<UInt, SpineLoadTask> = LinkedHashMap<UInt, SpineLoadTask>()

        internal val mutex = Mutex()

        /**
         * Removes every entry whose task's obj equals ob; runBlocking makes the caller wait for
         * the mutex.
         */
        fun remove(ob: SpineObject) {
            runBlocking {
                mutex.withLock {
                    var toRemove = loadingObjects.filter { it.value.obj == ob }
                    loadingObjects.entries.removeAll(toRemove.entries)
                }
            }
        }

    }

}
