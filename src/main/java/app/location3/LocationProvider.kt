/*
 * Base class for location sources: subclasses supply start, stop, disposal, high-accuracy handling
 * and one-shot fix tasks, while this class keeps the monitoring flag, the latest fix and a count
 * of high-accuracy requests. Fixes reach listeners through fixEvents, either from a subclass
 * calling updateLastFix or from a task made by buildFixTask. Errors go out through errorEvents.
 * startMonitoring and stopMonitoring must alternate, and each requestHighAccuracy needs a matching
 * releaseHighAccuracy.
 */
package app.location3

import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

@Suppress("PropertyName")
abstract class LocationProvider {
    var enabled: Boolean = false
    var monitoring: Boolean = false
        private set

    private var disposed = false

    var lastFix: LocationFix? = null
        private set

    /**
     * Reference count: applyHighAccuracy runs only when the count moves between 0 and 1, so two
     * requests followed by one release (2 to 1) change nothing.
     */
    private var highAccuracyRequestCount = 0

    val fixEvents = Signal<LocationFix>()
    val errorEvents = Signal<RsError>()
    val stateEvents = Signal<Any?>()

    protected abstract fun onDispose()
    protected abstract fun onStartMonitoring()
    protected abstract fun onStopMonitoring()
    protected abstract fun applyHighAccuracy()
    protected abstract fun newFixTask(): LocationTask

    protected val isHighAccuracyRequested: Boolean
        get() = highAccuracyRequestCount > 0


    /** The service can find the device's location (the device has it switched on). */
    open fun isAvailable(): Boolean = enabled

    fun buildFixTask(): LocationTask {
        val task = newFixTask()
        // A finished task with a null result leaves lastFix unchanged and dispatches nothing.
        val listener = object : Task.Callback {
            override fun onFinish(e: TaskEvent) {
                val fix = task.result
                if (fix != null) {
                    updateLastFix(fix)
                }
            }
        }
        task.onFinishCallback = listener
        return task
    }

    fun dispose() {
        disposed = true
        // onDispose runs before any stop, so a subclass's onStopMonitoring may run after its own
        // disposal.
        onDispose()
        if (monitoring) {
            stopMonitoring()
        }
    }

    protected fun postError(error: RsError) {
        errorEvents.dispatch(error)
    }

    protected fun updateLastFix(fix: LocationFix) {

        lastFix = fix
        fixEvents.dispatch(fix)

    }

    /**
     * Tells location provider that we no more need high accuracy.
     * Every request should have corresponding release call.
     */
    fun releaseHighAccuracy() {
        check(highAccuracyRequestCount != 0) {
            "highAccuracyRequestCount is 0"
        }
        highAccuracyRequestCount--
        if (highAccuracyRequestCount == 0) {
            applyHighAccuracy()
        }
    }

    /**
     * Tells location provider that we need highest accuracy.
     */
    fun requestHighAccuracy() {
        highAccuracyRequestCount++
        if (highAccuracyRequestCount == 1) {
            applyHighAccuracy()
        }
    }

    fun startMonitoring() {
        if (monitoring) throw IllegalStateException("already monitoring")
        monitoring = true
        onStartMonitoring()
    }

    fun stopMonitoring() {
        if (!monitoring) throw IllegalStateException("monitoring is already stopped")
        monitoring = false
        onStopMonitoring()
    }

    companion object {
        @JvmField
        var tracingEnabled: Boolean = false

        @JvmField
        var verboseEnabled: Boolean = false
    }
}
