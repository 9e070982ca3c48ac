package appupdate

import rs.lib.mp.task.Task

/**
 * Asks the store for the update info.
 */
abstract class UpdateInfoTask : Task() {
    abstract fun getInfo(): UpdateInfo
}
