/*
 * Launches a guide only after a countdown finishes, and restarts that countdown each time the
 * landscape view is touched. onShow attaches the touch listener. It then either launches at once
 * or starts the timer through updateTimer. Before launch, onSuspend and onResume stop the timer or
 * build a new one. The timer tick runs launchListener, which sets isLaunched and calls onLaunch,
 * whose default calls launch(). onFinish detaches the touch listener and drops the timer, and the
 * log string collects lifecycle traces that appear only in exception messages.
 */
package tutorial

import app.sound.DelayTimer
import app.common.DebugFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent

abstract class AbstractGuide(host: GuideHost) : GuideBase(host) {
    /**
     * When true, onShow launches immediately and never starts the timer.
     */
    @JvmField
    var launchOnStart = false
    /**
     * Becomes true through launchListener or the launchOnStart path, and is never cleared here.
     * While it is true, touches, suspend and resume leave the timer alone.
     */
    var isLaunched = false
        private set
    /**
     * Created only by updateTimer and cleared when the guide is suspended or finished.
     */
    private var timer: DelayTimer? = null
    @JvmField
    protected var log = ""
    /**
     * A touch restarts a pending countdown from the beginning, so launch needs the view to stay
     * untouched for a full timer period. Touches after launch or while suspended are ignored.
     */
    private val viewTouchListener: EventListener<PixiEvent> = object : EventListener<PixiEvent> {
        override fun onEvent(e: PixiEvent?) {
            log += """
            doViewTouch(), myTimer=$timer, myIsLaunched=$isLaunched, paused=${win.isPaused()}
            
            """.trimIndent()
            if (isLaunched) {
                return
            }
            if (suspended) {
                return
            }
            // In release builds a touch with no timer is ignored; in debug builds it throws with
            // the trace.
            if (timer == null) {
                if (!DebugFlags.isDebug) {
                    return
                }
                throw RuntimeException(
                    """
    myTimer is null. this=$this, myIsDisposing=$started, myIsCancelled=$finished, myIsRunning=$active
    log...$log
    """.trimIndent()
                )
            }
            val currentTimer = timer
            if (currentTimer == null) {
                throw IllegalStateException("Required value was null.")
            }
            // Reset comes before start so the countdown begins again instead of continuing from
            // where it was.
            currentTimer.reset()
            currentTimer.start()
        }
    }
    /**
     * Runs on the timer tick. A tick after launch makes the check throw, with the log in the
     * message.
     */
    private val launchListener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            if (suspended) {
                return
            }
            check(!isLaunched) { "Already launched, log...\n" + log }
            isLaunched = true
            onLaunch()
        }
    }

    // Keeps the launch timer running only while the guide is not paused
    private fun updateTimer() {
        val currentTimer = timer
        val isStopped = currentTimer == null || !currentTimer.isRunning
        // Nothing to do when the state already matches: suspended with no running timer, or active
        // with a running one.
        if (suspended == isStopped) {
            return
        }
        // Resuming always builds a fresh timer from createTimer rather than restarting an old one.
        if (isStopped) {
            if (currentTimer != null) {
                throw IllegalStateException("myTimer is already created")
            }
            val newTimer = createTimer()
            newTimer.onTick.add(launchListener)
            newTimer.start()
            timer = newTimer
            return
        }
        if (currentTimer == null) {
            return
        }
        // Pausing detaches and discards the timer, so the next resume starts a full new countdown.
        currentTimer.onTick.remove(launchListener)
        currentTimer.stop()
        timer = null
    }

    protected override fun onFinish() {
        // The touch listener is removed first, so no later touch can restart the timer.
        win.landscapeView.eventDispatcher.remove(viewTouchListener)
        log += "doFinish(), myTimer=" + timer + "\n"
        // After launch the timer object is still held, so finishing is where it is stopped and
        // detached.
        if (timer == null) {
            return
        }
        val currentTimer = timer
        checkNotNull(currentTimer) { "Required value was null." }
        currentTimer.stop()
        currentTimer.onTick.remove(launchListener)
        timer = null
    }

    override fun onDispose() {
    }

    protected override fun onSuspend() {
        log += "doPaused(), myTimer=" + timer + "\n"
        // Once launched the countdown is over, so pausing leaves the timer untouched.
        if (isLaunched) {
            return
        }
        updateTimer()
    }

    protected override fun onResume() {
        log += "doResumed(), launched=" + isLaunched + ", myTimer=" + timer + "\n"
        if (isLaunched) {
            return
        }
        updateTimer()
    }

    protected override fun onShow() {
        win.landscapeView.eventDispatcher.add(viewTouchListener)
        log += "doStart(), paused=" + suspended + "\n"
        // Skips the countdown entirely, but the touch listener is still attached and is removed in
        // onFinish.
        if (launchOnStart) {
            isLaunched = true
            onLaunch()
            return
        }
        updateTimer()
    }

    /**
     * Subclasses override this to replace the default call to launch().
     */
    protected open fun onLaunch() {
        launch()
    }

    /**
     * What the guide does once launched, for guides that don't override onLaunch.
     */
    open fun launch() {
    }

    /**
     * launchOnStart, as some guides name it: the guide launches as soon as it starts.
     */
    var instant: Boolean
        get() = launchOnStart
        set(value) {
            launchOnStart = value
        }
    /**
     * Every countdown uses a new DelayTimer(5_000L, 1).
     */
    private fun createTimer(): DelayTimer {
        return DelayTimer(5_000L, 1)
    }

    companion object
}
