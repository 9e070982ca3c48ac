package rs.lib.mp.thread

/**
 * A controller's queue of delayed callbacks (postDelayed). The renderer runs it each frame;
 * [start] runs the callbacks that are already due at once, on the owner thread.
 */
class TimerQueue(private val controller: GlThreadController) {
    fun start() {
        controller.processCallbacks()
    }

    /** Runs the callbacks that are due now (start()). */
    fun flush() = start()
}

val GlThreadController.timerQueue: TimerQueue
    get() = TimerQueue(this)
