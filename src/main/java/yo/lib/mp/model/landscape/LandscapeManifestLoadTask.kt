/*
 * Loads one landscape's manifest as a composite task and stores it in LandscapeInfoCollection.
 * Local ids and content urls are read straight from disk. Any other id is first downloaded from
 * LandscapeServer into its cache path, and the cached file is read only after that download
 * succeeds. The disk read's finish listener passes the manifest to onManifestLoaded, which creates
 * or updates the LandscapeInfo. A retry first deletes the cached file for server landscapes, then
 * runs the same load path again.
 */
package yo.lib.mp.model.landscape

import app.common.Log2
import app.sound.TimeFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePath
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class LandscapeManifestLoadTask(
    val landscapeId: String
) : CompositeTask() {
    /**
     * Set from the download task's finish callback and read in onManifestLoaded, where true stamps
     * serverVersionCheckTimestamp.
     */
    var wasDownloaded = false

    private fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        if (!LandscapeInfo.isLocal(landscapeId)) {
            // Drop the cached copy so that the manifest is loaded again
            val path = composeLandscapeDirUrl().substring(7)
            val file = FilePath(path)
            if (file.exists()) {
                file.delete2()
            }
        }
        load(manual)
    }

    private fun composeLandscapeDirUrl(): String {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val path = LandscapeServer.resolveCachePath(shortId)
        // onManifestLoaded strips this same prefix to get localPath, and doRetry cuts it off by
        // its length.
        return "file://" + FilePath(path).path
    }

    init {
        // Enables the retry path, so doRetry can run after an error.
        setUserCanRetryAfterError(true)
    }

    private fun load(manual: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val filePath = FilePath(LandscapeServer.resolveCachePath(shortId))
        val task = FileDownloadClientTask(url, filePath)
        // When the download task starts is decided here: a manual retry passes true, and doInit
        // passes false.
        task.manual = manual
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(e: TaskEvent) {
                // This is copied before the success check, so it is also recorded for a failed
                // download.
                wasDownloaded = task.wasDownloaded
                if (!task.isSuccess) {
                    return
                }
                afterDownload()
            }
        }
        add(task, false, "successive")
    }

    private fun addDiskLoadTask(url: String) {
        val loadTask = LandscapeManifestDiskLoadTask(url)
        loadTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(e: TaskEvent) {
                if (!loadTask.isSuccess) {
                    Log2.error("LandscapeManifestLoadTask.onFinish, error=${loadTask.error}")
                }
                if (!loadTask.isSuccess) {
                    return
                }
                // On success, result is expected to be set; if it is null, checkNotNull throws
                // IllegalStateException.
                onManifestLoaded(checkNotNull(loadTask.result), loadTask.parentUrl)
            }
        })
        add(loadTask, false, "successive")
    }

    private fun onManifestLoaded(manifest: LandscapeManifest, url: String) {
        var info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.manifest = manifest
        // The manifest has already been assigned, so it stays on info even when this check throws.
        if (!info.defaultView.hasManifest) {
            throw IllegalStateException("info.defaultView Manifest missing")
        }
        // A url with any other scheme leaves localPath as it was.
        if (url.startsWith("file://")) {
            info.localPath = url.replace("file://", "")
        } else if (url.startsWith("assets://")) {
            info.localPath = url.replace("assets://", "")
        }
        if (wasDownloaded) {
            info.serverVersionCheckTimestamp = TimeFormat.now()
        }
    }
}
