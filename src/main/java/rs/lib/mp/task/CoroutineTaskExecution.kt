/*
 * Runs the listener's onRun on the default dispatcher within the given scope and, when autoFinish
 * is set, posts onFinish back through the thread controller. Cancelling stops both that post and
 * the launched job.
 */
package rs.lib.mp.task

import app.common.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.lib.mp.thread.GlThreadController

class CoroutineTaskExecution(
    private val scope: CoroutineScope,
    val runnable: ExecutionListener,
) {

    private var cancelled = false
    var autoFinish: Boolean = false
    var threadController: GlThreadController = App.threadController
    lateinit var job: Job

    fun cancel() {
        cancelled = true
        threadController.cancel()
        // The job exists only after start, so cancelling before start just sets the flag.
        if (::job.isInitialized) job.cancel()
    }

    fun postRun() {
        if (cancelled) return
        threadController.post { runnable.onFinish() }
    }

    fun start() {
        job = scope.launch(Dispatchers.Default) {
            runnable.onRun()
            if (autoFinish) postRun()
        }
    }
}
