/*
 * Adds a Spine load to the landscape file download. After the zip downloads, a child task loads
 * the atlas and skeletons from the download's target directory.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadTask

open class SpineLandscapeTask(landscape: Landscape, private val atlasPath: String, private val skelPaths: Array<String>, fileName: String, version: Int) : LandscapeFileTask(landscape, fileName, version) {
    var obj: SpineObject? = null

    override fun onDownloadSuccess() {
        // The Spine load is wrapped in a ThreadTask so it runs through the landscape's thread
        // controller.
        add(ThreadTask(landscape.getThreadController(), object : TaskBuilder {
            override fun build(): Task {
                val task: Task = SpineLoadTask(this@SpineLandscapeTask.landscape.renderer, getTargetDir().path, atlasPath, skelPaths)
                task.setOnFinishCallbackFun {
                    val loadTask = it.task as SpineLoadTask
                    // obj is set only when the load succeeds and is not cancelled; otherwise it
                    // stays null.
                    if (loadTask.isSuccess && !loadTask.isCancelled) {
                        obj = loadTask.obj
                    }
                }
                return task
            }
        }))
    }
}
