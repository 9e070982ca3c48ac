/*
 * Runs app startup as a parallel task: option loading plus a step that queues model loading and
 * host init, alongside locale loading and loading of cached user weather from disk. When host init
 * finishes, finishListener initializes the model, adds migration tasks and enqueues the
 * showcase-version check and weather-cache purge workers. A companion flag lets doInit run only
 * once per process.
 */
package app.startup

import app.host.YoHost
import app.locale.Localizer
import app.migration.MigrationTasks
import app.common.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.HandlerExecutor
import yo.host.worker.WeatherCachePurgeWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask

class HostLoadTask : ParallelTask() {
    val locationCleaner: LocationCleaner = LocationCleaner()
    /**
     * Attached to the host init task. A cancelled finish is treated as fatal; otherwise the model
     * is initialized before the migration tasks are added and the background workers are enqueued.
     */
    private val finishListener: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (event.task.isCancelled) throw IllegalStateException("Host.LoadTask cancelled")
            YoHost.instance.model.init()
            addAuxTasks()
            CheckShowcaseVersionWorker.enqueue(YoHost.instance.context)
            WeatherCachePurgeWorker.enqueue(YoHost.instance.context)
        }
    }

    override fun doInit() {
        // Startup cannot be cancelled, and finishListener throws if its task ever is.
        cancellable = false
        // The flag is in the companion object, so a second HostLoadTask instance in the same
        // process also fails here.
        if (initialized) throw IllegalStateException("HostLoadTask.doInit() already seen")
        initialized = true
        // A recorded startup error finishes the task with a translated error and skips all
        // loading.
        if (AppContext.startupError != null) {
            errorFinish(RsError("error", Localizer.translate("Error")))
            return
        }
        val parallelTask = ParallelTask()
        add(parallelTask, true)
        parallelTask.add(YoModel.options.loadTask, true)
        // Runs as a child of parallelTask and adds the model load and host init tasks to this
        // outer task only when it is reached. A started NoopTask is added first and marked done
        // only after both have been added.
        parallelTask.add(CallbackTask {
            val noopTask = NoopTask()
            noopTask.start()
            add(noopTask)

            val modelLoadTask = YoModel.loadTask
            add(modelLoadTask, false, "successive")

            val postModelLoadTask = CallbackTask { YoHost.instance.init(locationCleaner) }
            add(postModelLoadTask, false, "successive")
            postModelLoadTask.onFinishCallback = finishListener

            noopTask.done()
        }, true, "successive")
        add(LocaleLoadTask())
        HandlerExecutor.setInstance(AppContext.instance.handler)
        add(UserWeatherDiskLoadTask())
    }

    /**
     * Child completions need no handling here; follow-up work is driven by finishListener.
     */
    override fun doChildFinish(childTask: Task) {}

    private fun addAuxTasks() {
        val mainThreadTask = ParallelTask()
        MigrationTasks().addMigrationTasks(mainThreadTask)
        add(mainThreadTask)
    }

    companion object {
        private var initialized = false
    }
}
