package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

/**
 * Task that runs in a coroutine.
 */
abstract class CoroutineTask(
    val scope: CoroutineScope,
) : Task() {

    /**
     * Assigned only in doStart, so doCancel before start throws on the uninitialized property.
     */
    lateinit var execution: CoroutineTaskExecution
    private var pendingError: RsError? = null
    /**
     * Guards the auto-finish path so done() is not called again after an explicit done().
     */
    private var wasDoneCalled = false
    var isAutoFinish = true

    override fun doCancel() {
        threadController.cancel()
        execution.cancel()
    }

    private fun threadRun() {
        doRun()
    }

    open fun doRun() {
    }

    /** False when there is nothing to do: the task then finishes at start without running. */
    open fun doNeed(): Boolean = true

    // The error is kept and reported once the execution has finished
    override fun errorFinish(error: RsError) {
        if (!isAutoFinish) {
            // With auto-finish off, the subclass finishes the task itself, so report at once
            super.errorFinish(error)
            return
        }
        this.pendingError = error
    }

    override fun doStart() {
        if (!doNeed()) {
            done()
            return
        }
        // Drops runnables still queued from any earlier start before a new execution is created.
        threadController.cancel()

        execution = CoroutineTaskExecution(
            scope,
            object : ExecutionListener() {
                override fun onRun() {
                    threadRun()
                }

                override fun onFinish() {
                    // A cancelled task reports neither its kept error nor completion.
                    if (isCancelled()) return
                    val error = pendingError
                    if (error != null) {
                        // Reports the kept error through the base implementation, bypassing the
                        // deferral above.
                        super@CoroutineTask.errorFinish(error)
                        return
                    }
                    // With isAutoFinish off, the subclass must call done() itself.
                    if (isAutoFinish) threadController.post {
                        if (!wasDoneCalled) {
                            wasDoneCalled = true
                            done()
                        }
                    }
                }
            }
        )

        // Must be set before start(), because the coroutine reads autoFinish after doRun returns.
        execution.autoFinish = isAutoFinish
        execution.threadController = threadController
        execution.start()
    }

    override fun done() {
        // Completion is always delivered on the controller thread, even when called from the
        // coroutine.
        threadController.post {
            wasDoneCalled = true
            super@CoroutineTask.done()
        }
    }
}
