package rs.lib.mp.task

class LimitedParallelTask(private var maxChildren: Int) : CompositeTask() {

	// Tasks waiting for a free slot, started in the order they were enqueued
	private val pendingTasks = ArrayList<Task>()

	fun enqueue(task: Task) {
		threadController.checkThread()
		// Below the limit the task joins children at once; otherwise it waits.
		if (children.size < maxChildren) {
			add(task, false)
		} else {
			pendingTasks.add(task)
		}
	}

	override fun doChildFinish(childTask: Task) {
		if (pendingTasks.isEmpty()) return
		// Oldest waiting task takes the freed slot first, keeping enqueue order.
		val t = pendingTasks.removeAt(0)
		add(t, false)
	}
}
