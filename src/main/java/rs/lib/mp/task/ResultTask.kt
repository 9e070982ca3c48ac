package rs.lib.mp.task

import app.common.App
import kotlinx.coroutines.launch

/**
 * A task that gives a value once it has finished; one that sets none gives null. Unless a subclass
 * starts its own work, [doRun] works out the value on the background dispatcher, then the task
 * finishes on its own thread.
 */
abstract class ResultTask<T> : Task() {
    open val result: T?
        get() = null

    protected open fun doRun() {
    }

    override fun doStart() {
        val home = threadController
        App.backgroundDispatcher.launch {
            if (isCancelled) return@launch
            doRun()
            home.post {
                if (!isFinished) done()
            }
        }
    }
}
