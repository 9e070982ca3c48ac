/*
 * Runs when the sprite tree download finishes. It logs, and returns unchanged if the task was
 * cancelled or reported an error. Otherwise it hands the downloaded sprite tree to the landscape
 * and requires it to be non-null.
 */
package ocean

import app.common.Log2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.SpriteTreeDownloadTask

class ServerTaskCallback(private val task: SpriteTreeDownloadTask, private val landscape: OceanLandscape2) : Function1<TaskEvent, Unit> {
    override fun invoke(p1: TaskEvent) {
        Log2.log("OceanLifePart.serverTask finish")
        if (this.task.isCancelled() || this.task.getError() != null) {
            Log2.log("serverTask failed, cancelled=" + this.task.isCancelled() + ", error=" + this.task.getError())
            return
        }
        this.landscape.spriteTree = checkNotNull(this.task.spriteTree)
    }
}
