package rs.lib.mp.task

import app.common.App

/**
 * A task that works out its value in [doRun] on the background thread, then finishes on its own
 * thread; [getResult] gives the value.
 */
abstract class ValueTask<T> : Task() {
    protected abstract fun doRun()

    open fun getResult(): T? = null

    override fun doStart() {
        val home = threadController
        App.backgroundThread.post {
            if (isCancelled) return@post
            doRun()
            home.post {
                if (!isFinished) done()
            }
        }
    }
}
