/*
 * Keeps one current file purge task and holds it back until the shared task queue is idle.
 * schedulePurge cancels the previous purge and starts the new one either at once or after the
 * queue's next finish. A finished purge clears the slot, and addTask admits only running tasks to
 * the queue.
 */
package rs.lib.mp.file

import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskQueue
import rs.lib.mp.task.TimeoutTask

object FilePurgeManager {
	val taskQueue = TaskQueue()
	private var currentPurgeTask: Task? = null

	init {
		this.taskQueue.setWatcher(true)
	}

	private fun purge() {
		Log2.info("FilePurgeManager.purge()")
		val task = this.currentPurgeTask
		// Throws when no purge is set or the current one has already started or finished, so purge
		// only accepts a fresh task.
		if (checkNotNull(task).isRunning()) {
			throw IllegalStateException("purge task running")
		}
		if (task.isFinished()) {
			throw IllegalStateException("purge task finished")
		}
		task.onFinishSignal.add(PurgeFinishListener())
		task.start()
	}

	fun createTimeoutTask(): TimeoutTask? {
		// Null when no purge is scheduled or the last one has already finished.
		val task = this.currentPurgeTask ?: return null
		return TimeoutTask(
			5000L,
			task
		).apply {
			enabled = true
			// The timeout only watches the purge and does not start it, so starting stays with
			// purge().
			startsTask = false
			onTimeoutSignal.add(PurgeTimeoutListener())
		}
	}

	fun addTask(task: Task) {
		if (!task.isRunning()) {
			CrashReporter.setStringKey("task", task.toString())
			throw IllegalStateException("Task is not running")
		}
		taskQueue.add(task)
	}

	fun schedulePurge(purgeTask: Task) {
		val t = currentPurgeTask
		if (t != null) {
			t.cancel()
		}
		this.currentPurgeTask = purgeTask
		if (!this.taskQueue.isRunning()) {
			purge()
		} else {
			val tmp = this.taskQueue.onFinishSignal
			// once listens for a single finish. If a later schedulePurge cancels this task, its
			// listener returns early and the newer task's listener starts the purge instead.
			tmp.once(PurgeCancelListener(purgeTask))
		}
	}

	class PurgeTimeoutListener : EventListener<Any> {
		override fun onEvent(event: Any) {
			val e = IllegalStateException("File purge timeout")
			if (DebugFlags.debugMode) {
				throw e
			}
			CrashReporter.recordException(e)
		}
	}

	class PurgeFinishListener : EventListener<TaskEvent> {
		override fun onEvent(event: TaskEvent) {
			Log2.info("FilePurgeManager, purge finished")
			currentPurgeTask = null
		}
	}

	class PurgeCancelListener(
		private val task: Task
	) : EventListener<TaskEvent> {
		override fun onEvent(event: TaskEvent) {
			// purge() starts currentPurgeTask rather than this.task, which is why a cancelled,
			// replaced task is skipped here.
			if (this.task.isCancelled()) return
			purge()
		}
	}
}
