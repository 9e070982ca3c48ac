/*
 * Loads a built-in landscape. doInit looks up the landscape's factory in the context, falling back
 * to the village id when the id is unknown, then adds a child task that syncs a new LandscapeInfo
 * to its main info. When that sync succeeds, LandscapeLoadListener builds the landscape, sets it
 * up with the context and info, marks the task ready and adds the landscape's preload task as a
 * child. doFinish logs the load time of a ready landscape and disposes it if the task was
 * cancelled.
 */
package yo.lib.mp.gl.landscape.core

import app.common.App
import app.common.Log2
import observable.LandscapeContext
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class BuiltInLandscapeTask(context: LandscapeContext, landscapeId: String): LandscapeLoadTask(context, landscapeId) {

	private lateinit var glInfo: LandscapeInfo
	private var ready = false // true means landscape is created and set up

	init {
		name = "LandscapeClassLoadTask, landscapeId=${landscapeId}"
	}

	override fun doFinish(e: TaskEvent) {
		super.doFinish(e)
		val startTime = startMs
		if (ready) {
			Log2.info("\"${checkNotNull(landscape.info).manifest.name}\" landscape load time: ${(App.timeMillis - startTime)/1000f} sec")
		}
		if (isCancelled() && ready) {
			landscape.dispose()
		}
	}

	override fun doInit() {
		super.doInit()
		var generator = context.factories[landscapeId]
		if (generator == null) {
			Log2.logSevere("landscape not found, id=$landscapeId")
			// landscapeId itself is overwritten, so the LandscapeInfo created below uses the
			// fallback id.
			landscapeId = "com.yowindow.village"
			generator = context.factories[landscapeId]
			if (generator == null) {
				throw IllegalStateException("Required value was null.")
			}
		}
		val info = LandscapeInfo(landscapeId)
		this.glInfo = info

		val contextLoadTask = info.syncToMainInfo()
		contextLoadTask.onFinishCallback = LandscapeLoadListener(contextLoadTask, this, generator)
		add(contextLoadTask, false)
	}

	class LandscapeLoadListener(private val loadTask: Task, private val owner: BuiltInLandscapeTask, private val factory: () -> Landscape?): Task.Callback {
		override fun onFinish(e: TaskEvent) {
			// A failed or cancelled sync builds no landscape, so ready stays false.
			if (!loadTask.isSuccess) return
			val landscape = factory() ?: throw IllegalStateException("Required value was null.")
			owner.landscape = landscape
			// If the landscape or the context was disposed meanwhile, setup is skipped and ready
			// stays false, so doFinish neither logs nor disposes it.
			if (owner.landscape.isDisposed) return
			if (owner.context.isDisposed) return
			val info = BuiltInLandscapeTask.getInfo(owner)
			check(info.views.size != 0)
			val context = owner.context
			landscape.setup(context, info)
			BuiltInLandscapeTask.setReady(owner, true)
			
			val task: Task = landscape.createPreloadTask()
			
			owner.add(task, false)
		}
	}

	companion object {
		private fun getInfo(task: BuiltInLandscapeTask): LandscapeInfo {
			return task.glInfo
		}

		fun setReady(task: BuiltInLandscapeTask, ready: Boolean) {
			task.ready = ready
		}
	}
}
