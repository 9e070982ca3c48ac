/*
 * Loads a renderer texture in two chained asynchronous steps: download the appdata file, then load
 * that file as a bitmap. doStart starts the download, and its finish callback starts the load. The
 * load's callback sets texture and calls done. A failure in either step ends the task through
 * errorFinish, with the step's own error or a fallback message naming the path.
 */
package download

import rs.lib.mp.pixi.MpBitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTextureTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * A texture from the appdata server: downloads the file at [path] (kept [expirationAgeMs] after
 * its last use), then reads it into [texture].
 */
class DownloadTask(private val renderer: MpPixiRenderer, val path: String, private val expirationAgeMs: Long) : PixiTextureTask() {
    private var fileTask: AppdataFileDownloadTask? = null

    override fun doStart() {
        val fileTask = AppdataFileDownloadTask(path, expirationAgeMs)
        this.fileTask = fileTask
        fileTask.setOnFinishCallbackFun {
            val file = fileTask.resultFile
            // Results that arrive after the task has stopped running are dropped, so a stopped
            // task gets no second outcome.
            if (!isRunning) return@setOnFinishCallbackFun
            if (!fileTask.isSuccess || file == null) {
                errorFinish(fileTask.error ?: rs.lib.mp.RsError("error", "Download failed: $path"))
                return@setOnFinishCallbackFun
            }
            loadTexture(file.path)
        }
        fileTask.start()
    }

    private fun loadTexture(filePath: String) {
        val loadTask = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, filePath)
        loadTask.setOnFinishCallbackFun {
            if (!isRunning) return@setOnFinishCallbackFun
            val error = loadTask.error
            if (loadTask.isSuccess) {
                texture = loadTask.texture
                done()
            } else {
                errorFinish(error ?: rs.lib.mp.RsError("error", "Texture load failed: $filePath"))
            }
        }
        loadTask.start()
    }

    /**
     * Only the download is cancelled; a texture load already under way is dropped by its
     * callback's isRunning check.
     */
    override fun doCancel() {
        fileTask?.cancel()
    }
}
