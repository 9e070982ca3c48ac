/*
 * A clipped display box that runs as a task on a landscape view. start and finish must alternate,
 * each throwing otherwise, and call their subclass hook before the running flag changes; finish
 * dispatches the finished signal last. runWithCallback passes the callback straight to onRun
 * without checking running.
 */
package app.view.task

import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import app.ui.scheme.BaseLandscapeView

abstract class ViewTask(protected var view: BaseLandscapeView) : Box() {
    private var running = false
    var autoPlay = false

    /** For the subclass: set once its own show has begun, so that its run waits for it. */
    protected var started = false
    private val finishedEvent = Signal<Any?>()
    fun runWithCallback(callback: () -> Unit) {
        onRun(callback)
    }

    fun finish() {
        if (!running) throw Error("Not running")
        onFinish()
        running = false
        finishedEvent.dispatch(null)
    }

    fun start() {
        if (running) throw Error("Already running")
        onStart()
        running = true
    }

    protected abstract fun onFinish()
    protected abstract fun onStart()
    protected abstract fun onRun(callback: () -> Unit)

    init {
        setClipToBounds(true)
    }

    fun getFinishedEvent(): Signal<Any?> {
        return finishedEvent
    }
}
