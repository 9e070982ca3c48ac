/*
 * Picks the next random landscape and gathers the files to fetch for it. doInit waits for the
 * model load and then asks the server for a random id. A duplicate of the current landscape or of
 * one in the history triggers up to three more requests before the code falls back. Once an id is
 * chosen, the manifest file is downloaded into the landscape's cache folder and then loaded from
 * disk. Finally the controller is told the next id, and downloadPairs is filled with the photo
 * files that the manifest's default view needs. Every step runs as a child task added to this
 * composite.
 */
package yo.lib.mp.model.landscape

import app.common.Log2

import kotlinx.serialization.json.jsonObject

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FileTaskTracker
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.UrlAndDir
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.YoModel

/**
 * Loads manifest of the upcoming random landscape and fills [downloadPairs] with files that we need to download before switching landscape.
 */
class DownloadRandomLandscapeManifestTask : CompositeTask() {
    /**
     * Counts the repeat server requests made after duplicate results; doInit resets it to zero.
     */
    private var randomizeVistaLandscapeAttemptCount = 0

    var landscapeShortId: String? = null

    var manifest: LandscapeManifest? = null

    /**
     * Contains pairs with files that we need to download before randomizing next photo landscape
     */
    val downloadPairs: MutableList<UrlAndDir> = ArrayList()

    init {
        name = "DownloadRandomLandscapeManifestTask"
    }

    private fun downloadManifest(shortId: String) {
        val url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val fsPath = FilePath(LandscapeServer.resolveCachePath(shortId))
        val task = FileDownloadClientTask(url, fsPath)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // If the download fails, nothing further is started from this callback.
                if (!task.isSuccess) return
                onManifestDownloadDone(checkNotNull(task.resultFile))
            }
        }
        add(task)
    }

    private fun onLandscapeShortIdKnown(landscapeShortId: String) {
        Log2.log("onLandscapeShortIdKnown(), shortId=$landscapeShortId")
        FileTaskTracker.track(this)
        this.landscapeShortId = landscapeShortId
        downloadManifest(landscapeShortId)
    }

    /**
     * @param resultFile as the downloaded manifest file and path
     */
    internal fun onManifestDownloadDone(resultFile: FilePath) {
        val task = LandscapeManifestDiskLoadTask("file://" + PathUtils.requireParentPath(resultFile.path))
        task.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(event: TaskEvent) {
                // On failure or cancellation only a log entry is written, and manifest stays null.
                if (!task.isSuccess) {
                    val error = task.error
                    val isCancelled = task.isCancelled
                    Log2.log("onManifestLoadDone(), error=$error, isCancelled=$isCancelled")
                    return
                }
                Log2.log("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=" + landscapeShortId)
                manifest = checkNotNull(task.result)
                onManifestLoadDone()
            }
        })
        add(task)
    }

    internal fun onManifestLoadDone() {
        val controller = YoModel.landscapeManager.randomController
        val manifest = checkNotNull(this.manifest)
        val landscapeShortId = checkNotNull(this.landscapeShortId)
        // The controller learns the next landscape id before the file list is built.
        controller.onNextReady(LandscapeServer.resolvePhotoLandscapeId(landscapeShortId))

        val fileNames = mutableListOf("photo.jpg", "mask.png")

        val defaultView = manifest.defaultView
        // Depth and parallax maps are fetched only when the default view declares them; photo.jpg
        // and mask.png are always fetched.
        if (defaultView.depthInfo != null) {
            fileNames.add("depth_map.jpg")
        }
        if (defaultView.parallaxInfo != null) {
            fileNames.add("parallax_map.jpg")
        }

        val fsPath = FilePath(LandscapeServer.resolveCachePath(landscapeShortId))
        // The list is cleared so that a second load replaces the pairs instead of adding to them.
        downloadPairs.clear()
        for (fileName in fileNames) {
            val url = LandscapeServer.resolvePhotoFileUrl(landscapeShortId, fileName)
            downloadPairs.add(UrlAndDir(url, fsPath))
        }
    }

    /**
     * @param shortId short id of the randomized landscape
     */
    internal fun onVistaLandscapeIdReady(shortId: String) {
        Log2.log("onVistaLandscapeIdReady(), shortId=$shortId")
        val controller = YoModel.landscapeManager.randomController
        val landscapeId = LandscapeServer.resolvePhotoLandscapeId(shortId)
        Log2.log("onVistaLandscapeIdReady(), shortId=$shortId, currentId=" + controller.currentId)
        // An id counts as a duplicate if it equals the current landscape or any entry in the
        // history.
        var duplicate = false
        if (landscapeId == controller.currentId) {
            duplicate = true
            Log2.log("current duplicate $landscapeId")
        }
        val landscapeIdHistory = controller.historyList
        if (!duplicate) {
            for (id in landscapeIdHistory) {
                if (landscapeId == id) {
                    duplicate = true
                    Log2.log("history duplicate $id")
                }
            }
        }
        var vistaLandscapeId = shortId
        if (duplicate) {
            // Counts 0, 1 and 2 retry, giving at most three extra server requests; the next
            // duplicate falls through to the fallback.
            if (randomizeVistaLandscapeAttemptCount < 3) {
                randomizeVistaLandscapeOnServer(landscapeId)
                randomizeVistaLandscapeAttemptCount++
                return
            } else {
                // The fallback is the first history entry; with an empty history the duplicate id
                // is kept.
                if (landscapeIdHistory.isNotEmpty()) {
                    vistaLandscapeId = LandscapeServer.getShortId(landscapeIdHistory[0])
                }
            }
        }

        onLandscapeShortIdKnown(vistaLandscapeId)
    }

    /**
     * Asks the server for a random landscape, passing the current landscape and the counter.
     */
    private fun randomizeVistaLandscapeOnServer(landscapeId: String) {
        val controller = YoModel.landscapeManager.randomController
        var url = LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL
        url = LandscapeServer.addBaseParams(url)
        Log2.log("randomizeVistaLandscapeOnServer, url=$url")
        val shortId = LandscapeServer.getShortId(landscapeId)
        url += "&current=$shortId"
        val counter = controller.counter
        url += "&counter=$counter"
        val task = JsonDownloadTask(url)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                Log2.log("downloadTask.onFinishCallback(), success=" + task.isSuccess)
                // A failed request leaves this callback without acting; a response that has no id
                // fails the whole task.
                if (task.isSuccess) {
                    val json = checkNotNull(task.json)
                    val resultJson = json.jsonObject
                    val id = JsonUtil.getString(resultJson, "id")
                    if (id == null) {
                        errorFinish(RsError("error", "shortId is null"))
                    } else {
                        onVistaLandscapeIdReady(id)
                    }
                }
            }
        }
        add(task)
    }

    override fun doInit() {
        randomizeVistaLandscapeAttemptCount = 0
        val model = YoModel
        val loadTask = model.loadTask
        // The server is asked only after the model load succeeds, because the current id comes
        // from the loaded controller; if the load fails, no request is made.
        loadTask.runWhenFinished {
            if (!it.isSuccess) return@runWhenFinished
            val controller = YoModel.landscapeManager.randomController
            randomizeVistaLandscapeOnServer(controller.currentId)
        }
        add(model.loadTask)
    }
}
