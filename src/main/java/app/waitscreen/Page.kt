package app.waitscreen

import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.task.Task

/**
 * A page of the wait screen. The screen attaches its current page while it is visible and on the
 * stage, detaches it otherwise, and tells it when the task it shows progress of changes. The screen
 * counts as finished only once its task has finished and the page is ready.
 */
abstract class Page(protected val screen: WaitScreen) : Box() {
    private var attached = false

    private var ready = true

    private val onReadyChange = Signal<Any?>()

    fun isAttached(): Boolean = attached

    fun attach() {
        attached = true
        onAttach()
    }

    fun detach() {
        attached = false
        onDetach()
    }

    fun isReady(): Boolean = ready

    protected fun setReady(value: Boolean) {
        if (ready == value) return
        ready = value
        onReadyChange.dispatch(null)
    }

    fun getOnReadyChange(): Signal<Any?> = onReadyChange

    fun changeTask(task: Task?, oldTask: Task?) {
        onTaskChanged(task, oldTask)
    }

    protected open fun onAttach() {
    }

    protected open fun onDetach() {
    }

    protected open fun onTaskChanged(task: Task?, oldTask: Task?) {
    }
}
