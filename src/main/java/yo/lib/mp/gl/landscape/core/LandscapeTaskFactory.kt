/*
 * Chooses a load task from the form of a landscape id: ids starting with # are rejected, ids that
 * are neither absolute paths nor URLs get a built-in task, and all others get a photo task.
 */
package yo.lib.mp.gl.landscape.core

import app.diagnostics.CrashReporter
import app.landscape.photo.PhotoLandscapeLoadTask
import observable.LandscapeContext
import rs.lib.mp.file.PathUtils

object LandscapeTaskFactory {

    @JvmStatic
    fun createTask(context: LandscapeContext, landscapeId: String): LandscapeLoadTask {
        var landscapeId = landscapeId
        // The id is recorded for crash reports before IllegalArgumentException is thrown.
        if (landscapeId.startsWith("#")) {
            CrashReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        var task: LandscapeLoadTask? = null

        if (landscapeId.startsWith("/")) {
            landscapeId = "file://$landscapeId"
        } else if (!PathUtils.isUrl(landscapeId)) {
            task = BuiltInLandscapeTask(context, landscapeId)
        }
        if (task == null) {
            task = PhotoLandscapeLoadTask(context, landscapeId)
        }
        return task
    }
}
