package app.waitscreen

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * Shows the wait screen over the window's stage while a load runs: the start of the window, then
 * each location or landscape switch given to startTask. Once the screen's task has finished and its
 * page is ready, the screen fades out and the done callbacks run.
 */
class WaitScreenController(val renderer: MpPixiRenderer) {
    var name: String? = null

    val waitScreen = WaitScreen()

    /**
     * The display object to add to the stage.
     */
    val box: WaitScreen
        get() = waitScreen

    fun getView(): WaitScreen = waitScreen

    private val doneCallbacks = ArrayList<WaitScreen.DoneCallback>()

    private val hideCallback = object : WaitScreen.DoneCallback {
        override fun onDone(isDone: Boolean) {
            val callbacks = doneCallbacks.toList()
            doneCallbacks.clear()
            callbacks.forEach { it.onDone(isDone) }
        }
    }

    private val showCallback = object : WaitScreen.DoneCallback {
        override fun onDone(isDone: Boolean) {
        }
    }

    // The watched task may finish on another thread (the start task ends on the main thread): the screen is hidden
    // on its renderer's thread.
    private val stateListener = EventListener<Any?> {
        renderer.threadController.runOrPost {
            if (waitScreen.isFinished()) {
                waitScreen.hide(hideCallback)
            }
        }
    }

    /**
     * Shows the screen opaque at once, with the progress of the given start task.
     */
    fun start(task: Task) {
        waitScreen.locationManager = YoModel.locationManager
        waitScreen.progressTask = task
        waitScreen.onStateChange.addListener(stateListener)
        waitScreen.makeOpaque()
    }

    /**
     * Starts a load behind the screen; immediate shows the screen at once instead of fading it in.
     */
    fun startTask(task: Task, immediate: Boolean) {
        waitScreen.progressTask = task
        if (immediate) {
            waitScreen.makeOpaque()
        } else {
            waitScreen.show(showCallback)
        }
        task.start()
    }

    /** Calls back once the screen is done: at once when it is already hidden, else when it hides. */
    fun addDoneCallback(callback: WaitScreen.DoneCallback) {
        if (waitScreen.isFinished() && !waitScreen.isVisible) return callback.onDone(true)
        doneCallbacks.add(callback)
    }

    fun dispose() {
        waitScreen.onStateChange.removeListener(stateListener)
        doneCallbacks.clear()
        waitScreen.dispose()
    }
}
