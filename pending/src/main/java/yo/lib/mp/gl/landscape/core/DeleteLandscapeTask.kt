package yo.lib.mp.gl.landscape.core

import app.common.App
import app.diagnostics.CrashReporter
import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.MpFile
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WorkerTask
import yo.lib.mp.model.landscape.LandscapeServer

class DeleteLandscapeTask(private val landscapeId: String) : WorkerTask(App.getThreadController()) {

    /**
     * Delete failures are reported with the directory path but do not fail the task.
     */
    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val targetDir = MpFile(LandscapeServer.resolveCachePath(shortId))
        if (FileUtils.deleteRecursively(targetDir)) return
        CrashReporter.setStringKey("downloadDir", targetDir.path)
        CrashReporter.recordException(IllegalStateException("landscape delete failed"))
    }

    override fun doFinish(e: TaskEvent) {}

}
