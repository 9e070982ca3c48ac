/*
 * Checks whether a remote landscape has a newer version on the server. doInit rejects ids that are
 * not remote, then adds a JSON load for the landscape's file on the server. When that load
 * succeeds, the callback compares the file's version with the manifest version of the locally
 * known info and, if the server's is higher, marks that info for redownload and applies it.
 */
package yo.lib.mp.gl.landscape.core

import app.diagnostics.CrashReporter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class RemoteLandscapeVersionTask(private val landscapeId: String): TaskGroup() {

    companion object {
        fun onVersionLoaded(task: RemoteLandscapeVersionTask, jsonObject: JsonObject) = task.checkVersion(jsonObject)
    }

    private fun loadVersionInfo() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val task = JsonLoadTask(url)
        task.onFinishCallback = RemoteVersionCallback(task, this)
        add(task, false, "successive")
    }

    private fun checkVersion(jsonObject:JsonObject) {
        // A file without a version field counts as version 1, so a local manifest of version 1 is
        // then left alone.
        val newVersion = JsonUtil.getInt(jsonObject, "version", 1)
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val loadedVersion = info.manifest.version
        if (loadedVersion < newVersion) {
            info.isRedownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        if (!LandscapeInfo.isRemote(landscapeId)) {
            // The offending id is recorded for the crash report before the throw.
            CrashReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        loadVersionInfo()
    }

    class RemoteVersionCallback (
        private val loadTask: JsonLoadTask,
        private val owner: RemoteLandscapeVersionTask
    ): Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // A failed load ends silently and leaves the info unchanged.
            if (!loadTask.isSuccess) {
                return
            }
            onVersionLoaded(owner, loadTask.mpJson)
        }
    }
}
