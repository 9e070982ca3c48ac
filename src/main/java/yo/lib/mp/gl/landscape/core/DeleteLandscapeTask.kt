/*
 * Deletes a landscape's cache directory on the background dispatcher, finding the directory from
 * the short form of the landscape id. A failed delete does not throw; it is recorded to the crash
 * reporter along with the directory path.
 */
package yo.lib.mp.gl.landscape.core

import app.common.App
import app.diagnostics.CrashReporter
import rs.lib.mp.file.FileDeleter
import rs.lib.mp.file.FilePath
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.landscape.LandscapeServer

class DeleteLandscapeTask(private val landscapeId: String) : CoroutineTask(App.backgroundDispatcher) {

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val targetDir = FilePath(LandscapeServer.resolveCachePath(shortId))
        // A successful delete returns here, so only failures reach the reporting lines below.
        if (FileDeleter.deleteRecursively(targetDir)) return
        CrashReporter.setStringKey("downloadDir", targetDir.path)
        CrashReporter.recordException(IllegalStateException("landscape delete failed"))
    }

    override fun doFinish(e: TaskEvent) {}

}
