package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * Stands in a task tree for a task that runs elsewhere: it finishes when its target finishes,
 * with the target's error, and starts the target if nothing has.
 */
class TaskLink(val target: Task?) : Task() {
    private val onTargetFinish = EventListener<TaskEvent> { finishAsTarget() }

    override fun doStart() {
        val target = target
        if (target == null) {
            done()
            return
        }
        if (target.isFinished) {
            finishAsTarget()
            return
        }
        target.onFinishSignal.add(onTargetFinish)
        if (!target.isStarted) target.start()
    }

    override fun doCancel() {
        target?.onFinishSignal?.remove(onTargetFinish)
    }

    private fun finishAsTarget() {
        val target = checkNotNull(target)
        target.onFinishSignal.remove(onTargetFinish)
        val error = target.error
        if (error != null) errorFinish(error) else done()
    }
}
