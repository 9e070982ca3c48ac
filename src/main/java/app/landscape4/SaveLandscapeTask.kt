/*
 * Saves a landscape described by photo data on the app executor, choosing the saver once at
 * construction. A nonzero saveMode goes to a file saver with that mode. Mode 0 uses a document
 * saver with autosave turned on when storage access is available and the landscape storage is
 * initialized, and file savers otherwise. doStart fills in a default horizon level, doRun saves
 * and fails the task if nothing was saved, and doFinish records the resulting path on the
 * landscape info after success.
 */
package app.landscape4

import app.common.App
import app.globals.AppServices
import app.globals.SafStorage
import sky.eraser.getLandscapeStorage
import app.common.Log2
import photo.LandscapePaths as LandscapeFileStore
import photo.PhotoData as WidgetConfig
import app.common.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import landscape.save.DocumentLandscapeSaver
import landscape.save.FileLandscapeSaver
import landscape.save.LandscapeSaver

class SaveLandscapeTask(
    saveMode: Int,
    private val photoData: WidgetConfig,
    fileName: String?,
) : CoroutineTask(App.getExecutor()) {
    private var autoSave = false
    private var saver: LandscapeSaver? = null
    private val fileStore: LandscapeFileStore
    private var resultPath: String? = null

    init {
        saver = if (saveMode != 0) {
            FileLandscapeSaver(saveMode, photoData, fileName)
        } else {
            if (!SafStorage.isSafAvailable()) FileLandscapeSaver(1, photoData, fileName)
            else {
                if (AppServices.getLandscapeStorage().isInitialized) {
                    photoData.setAutoSave(true)
                    DocumentLandscapeSaver(this.photoData, fileName)
                } else {
                    FileLandscapeSaver(6, this.photoData, fileName)
                }
            }
        }
        // autoSave is read here during construction, where it is still false; a later setAutoSave
        // changes only the field.
        saver!!.setDeleteOnFail(this.autoSave)
        this.fileStore =
            LandscapeFileStore(AppContext.getInstance().getContext())
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val fileInfo = resultPath
        Log2.debugFormat("SaveLandscapeTask", "onPostExecute: result=%s", fileInfo)
        if (!isSuccess) {
            return
        }
        // Preview saves leave the info's local path unchanged.
        if (!photoData.isPreview) {
            val info = photoData.info
            info?.setLocalPath(fileInfo)
        }
    }

    override fun doRun() {
        Log2.debugFormat("SaveLandscapeTask", "doInBackground")
        val currentTimeMillis = System.currentTimeMillis()
        resultPath = saver!!.save()
        if (!saver!!.saved) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        val currentTimeMillis2 = System.currentTimeMillis()
        Log2.debugFormat(
            "SaveLandscapeTask", "doInBackground: finished in %d ms",
            java.lang.Long.valueOf(currentTimeMillis2 - currentTimeMillis)
        )
    }

    override fun doStart() {
        val info = photoData.info
        // Throws IllegalStateException when the photo data has no landscape info, before any save
        // starts.
        checkNotNull(info) { "Required value was null." }
        val defaultView = info.manifest.defaultView
        if (!defaultView.isHorizonLevelSet()) {
            defaultView.setHorizonLevel(500)
        }
        super.doStart()
    }

    fun setAutoSave(value: Boolean) {
        this.autoSave = value
    }

    companion object
}
