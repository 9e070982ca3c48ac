/*
 * Runs one LandscapeMigrationTask at a time, showing progress through a callback while it runs. On
 * finish it hides progress, copies the task's pending moves into migratedItems, clears the task
 * and then calls onMigrationFinished. Both callbacks must be assigned before startMigration, and
 * cancelMigration detaches the listeners so a later finish changes nothing here.
 */
package app.landscape.importer

import app.common.Log2
import app.landscape.migration.LandscapeMigrationTask
import app.landscape.migration.LandscapeMigrationTask.FileMove
import app.util.ThreadChecks
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent

/**
 * Coordinates landscape migration without owning Android UI components.
 */
class LandscapeMigrationController {
    private var migratedItems: MutableMap<String, FileMove> = HashMap<String, FileMove>()
    private var migrationTask: LandscapeMigrationTask? = null

    lateinit var onProgressVisibilityChanged: (Boolean) -> Unit
    lateinit var onMigrationFinished: () -> Unit

    fun startMigration() {
        Log2.debug("LandscapeMigrationController", "migrateToStorage")
        // Throws while a migration is still tracked; its finish listener or cancelMigration clears
        // the task.
        check(migrationTask == null) { "myTask is NOT null" }
        ThreadChecks.checkMainThread()
        onProgressVisibilityChanged.invoke(true)
        val task = LandscapeMigrationTask()
        task.onFinishSignal.addPersistentListener(
            object : EventListener<TaskEvent> {
                override fun onEvent(e: TaskEvent) {
                    onProgressVisibilityChanged.invoke(false)
                    // toMutableMap makes a new map, so later changes to task.pending are not seen
                    // here.
                    setMigratedItems(task.pending.toMutableMap())
                    migrationTask = null
                    onMigrationFinished.invoke()
                }
            }
        )
        // Stored before start, so a finish reported during start still clears the field
        // afterwards.
        migrationTask = task
        task.start()
    }

    fun cancelMigration() {
        val task: LandscapeMigrationTask? = migrationTask
        if (task != null) {
            // Only detaches the listeners and forgets the task; the task itself is not told to
            // cancel.
            task.onFinishSignal.clear2()
            migrationTask = null
        }
    }

    fun setMigratedItems(items: MutableMap<String, FileMove>) {
        this.migratedItems = items
    }
}
