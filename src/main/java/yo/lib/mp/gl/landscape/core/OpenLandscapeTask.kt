/*
 * Loads a landscape by id and puts it into a container. When the composite starts, it creates a
 * load task from the factory and adds it as a child. A listener on that task puts the loaded
 * landscape into the container and invalidates the context. A cancelled load, or one that created
 * no landscape, leaves the container unchanged. Each path clears loadTask.
 */
package yo.lib.mp.gl.landscape.core

import app.diagnostics.CrashReporter
import observable.LandscapeContext
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

class OpenLandscapeTask(private val landscapeNest: LandscapeContainer, val landscapeId: String) : CompositeTask() {
    /**
     * Opens into the container that shows the context's landscape on its stage.
     */
    constructor(context: LandscapeContext, landscapeId: String) :
        this(context.stage.landscape.parent as LandscapeContainer, landscapeId)

    /**
     * When set, context.isReloaded becomes true only if the load also succeeded.
     */
    @JvmField
    var reloadRequested = false
    private var loadTask: LandscapeLoadTask? = null
    private val finishListener: Task.Callback

    init {
        // Ids starting with "#" are rejected at construction, after the id is recorded for crash
        // reports.
        if (landscapeId.startsWith("#")) {
            CrashReporter.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
        finishListener = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                val loadTask = loadTask
                if (loadTask == null) {
                    CrashReporter.setStringKey("landscapeId", landscapeId)
                    CrashReporter.recordException(IllegalStateException("landscapeLoadTask is null"))
                    return
                }
                // A cancelled load changes nothing in the context or the container.
                if (loadTask.isCancelled) {
                    this@OpenLandscapeTask.loadTask = null
                    return
                }
                val context = landscapeNest.context
                context.isReloaded = reloadRequested && loadTask.isSuccess
                // isReloaded is already set at this point, even when no landscape was created.
                if (!loadTask.isLandscapeCreated) {
                    this@OpenLandscapeTask.loadTask = null
                    return
                }
                val landscape = loadTask.landscape
                landscapeNest.setLandscape(landscape)
                this@OpenLandscapeTask.loadTask = null
                // The container gets the new landscape before the context is invalidated.
                context.invalidateAll()
            }
        }
    }

    /**
     * The load task is created here rather than in the constructor. Keeping it in loadTask lets
     * the finish listener read its result.
     */
    override fun doInit() {
        val task = LandscapeTaskFactory.createTask(landscapeNest.context, landscapeId)
        this.loadTask = task
        task.onFinishCallback = finishListener
        add(task)
    }

}
