/*
 * Lifecycle base for wizard steps: start sets isRunning before onStart, stop runs onStop, clears
 * the flag and fires stoppedEvent, and finish stops and then fires finishedEvent.
 */
package setup.wizard

import rs.lib.mp.event.Signal

abstract class BaseStep {
    lateinit var host: SetupWizard
    var isRunning = false
        private set
    private val stoppedEvent = Signal<Any>()
    val finishedEvent = Signal<Any>()

    /**
     * Calling finish on a step that is not running throws before finishedEvent fires.
     */
    fun finish() {
        stop()
        finishedEvent.dispatch(null)
    }

    fun stop() {
        if (!isRunning) {
            throw Error("Not running")
        }
        onStop()
        isRunning = false
        stoppedEvent.dispatch(null)
    }

    protected abstract fun onStop()

    fun start() {
        if (isRunning) {
            throw Error("Already running")
        }
        isRunning = true
        onStart()
    }

    protected abstract fun onStart()
}
