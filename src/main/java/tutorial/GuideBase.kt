/*
 * Manages the lifecycle of one tutorial guide. start() marks it active, subscribes to window
 * pause, resume, mode and native-window events, and calls onShow. finish() removes those
 * subscriptions, tells the host, fires finishedEvent and disposes the guide. While the guide is
 * active, the suspended flag tracks whether the window is paused, busy or outside regular mode,
 * and subclasses react through onSuspend and onResume. A DelayTimer, armed through startTimer or
 * resetTimer, ends the guide through onTimedOut by default.
 */
package tutorial

import app.YoWindowApp
import app.diagnostics.CrashReporter
import app.hud.HudScreen
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

open class GuideBase(@JvmField protected val host: GuideHost) {

    @JvmField
    val finishedEvent = Signal<GuideBase>()

    /**
     * Created once in init with its tick wired to onTimeout; resetTimer sets a new delay before
     * each start.
     */
    private val timer: DelayTimer
    @JvmField
    var timedOut = false
    @JvmField
    protected var started = false
    @JvmField
    var finished: Boolean = false
    @JvmField
    var active = false
    @JvmField
    protected var suspended = false
    /**
     * Remembers whether the timer was running when the window paused, so the resume listener
     * restarts it only in that case.
     */
    private var timerPaused = false

    protected val win: YoWindowApp
        get() = host.win

    /**
     * The host, as some guides name it.
     */
    protected val controller: GuideHost
        get() = host

    val isActive: Boolean
        get() = active

    val isRunning: Boolean
        get() = active

    val isDone: Boolean
        get() = finished

    val isPaused: Boolean
        get() = suspended

    /**
     * The window, as some guides name it.
     */
    protected val app: YoWindowApp
        get() = host.win

    /**
     * What a guide does when it starts (onShow).
     */
    protected open fun startFlow() {
    }

    /**
     * Set by the host when it resumes a guide it had suspended.
     */
    @JvmField
    var resumed = false

    protected val rootSprite: HudScreen
        get() {
            return win.getHudScreen()
        }

    /**
     * Added to win.onResume: restarts the timer if the pause stopped it, then re-evaluates
     * suspension.
     */
    private val onWindowChange: rs.lib.mp.event.EventListener<Any> = rs.lib.mp.event.EventListener {
        if (timerPaused) {
            timer.start()
        }
        updateSuspended()
    }

    private val onModelChange: rs.lib.mp.event.EventListener<Any> = rs.lib.mp.event.EventListener {
        updateSuspended()
    }

    private val onSceneChange: rs.lib.mp.event.EventListener<Any> = rs.lib.mp.event.EventListener {
        updateSuspended()
    }

    private val onSettingsChange: rs.lib.mp.event.EventListener<Any> = rs.lib.mp.event.EventListener {
        updateSuspended()
    }

    /**
     * Added to win.onPause: records whether the timer was running, stops it so the time-out does
     * not elapse while paused, then re-evaluates suspension.
     */
    private val onTimerTick: rs.lib.mp.event.EventListener<Any> = rs.lib.mp.event.EventListener {
        timerPaused = timer.isRunning()
        timer.stop()
        updateSuspended()
    }

    private fun onWindowModeChange(value: Any?) {
        updateSuspended()
    }

    /**
     * Any one of the four conditions suspends the guide; for example, an open native window
     * suspends it even in REGULAR mode.
     */
    private fun shouldSuspend(): Boolean {
        return win.isPaused() || win.nativeUi.isBusy() || win.hasNativeWindows() || win.mode != YoWindowApp.Mode.REGULAR
    }

    /**
     * Hooks fire only when the state changes, so repeated window events with the same outcome call
     * neither onSuspend nor onResume.
     */
    private fun updateSuspended() {
        val value = shouldSuspend()
        if (suspended == value) return
        suspended = value
        if (suspended) {
            onSuspend()
        } else {
            onResume()
        }
    }

    open protected fun onFinish() {
        // subclass can override
    }

    open protected fun onDispose() {
        // subclass can override
    }

    /**
     * Marks the guide as cancelled before finishing; if it is no longer active, finish() only
     * records a crash report.
     */
    fun cancel() {
        finished = true
        finish()
    }

    /**
     * If the guide is still active, it is cancelled first so the host's listeners see
     * finished=true. A guide disposed from its own finish() is already inactive and goes straight
     * to onDispose.
     */
    fun dispose() {
        if (started) {
            return
        }
        started = true

        timer.stop()
        timer.onTick.removeLambda(::onTimeout)
        if (active) {
            cancel()
        }
        onDispose()
    }

    fun finish() {
        if (!active) {
            CrashReporter.setStringKey("this", toString())
            CrashReporter.recordException(IllegalStateException("Guide was finished, skipped"))
            return
        }
        // Cleared first so that dispose(), called at the end, does not cancel and re-enter
        // finish().
        active = false

        timer.stop()

        win.onPause.removeListener(onTimerTick)
        win.onResume.removeListener(onWindowChange)
        win.onModeChange.removeLambda(::onWindowModeChange)
        win.onNativeWindowChange.removeListener(onModelChange)
        win.onNativeWindowOpened.removeListener(onSceneChange)
        win.onNativeWindowClosed.removeListener(onSettingsChange)
        onFinish()
        // The host is cleared before finishedEvent fires, so a listener that launches a follow-up
        // guide finds no current guide to cancel; when a listener disposes the guide, the
        // dispose() below returns at once.
        host.clearGuide(this)
        finishedEvent.dispatch(this)
        dispose()
    }

    open protected fun onSuspend() {
    }

    open protected fun onResume() {
        // subclass can override
    }

    fun onTimeout(e: Event) {
        timedOut = true
        onTimedOut()
    }

    protected open fun onTimedOut() {
        finish()
    }

    /**
     * Starts the guide's time-out: onTimedOut() runs after delay ms.
     */
    fun startTimer(delay: Long) {
        resetTimer(delay)
    }

    /**
     * Takes the guide away; by default it just finishes.
     */
    open fun hide() {
        finish()
    }

    /**
     * Reset, new delay, then start: calling it again restarts the time-out with the given delay.
     */
    fun resetTimer(delay: Long) {
        timer.reset()
        timer.setDelay(delay)
        timer.start()
    }

    open protected fun onShow() {
        // subclass can override
        startFlow()
    }

    fun start() {
        active = true
        win.onPause.addListener(onTimerTick)

        win.onResume.addListener(onWindowChange)
        win.onModeChange.addLambda(::onWindowModeChange)
        win.onNativeWindowChange.addListener(onModelChange)
        win.onNativeWindowOpened.addListener(onSceneChange)
        win.onNativeWindowClosed.addListener(onSettingsChange)
        // Set directly, so neither onSuspend nor onResume runs at start.
        suspended = shouldSuspend()
        onShow()
    }

    fun stopTimer() {
        timer.stop()
    }

    init {
        timer = DelayTimer(1000L, 1)
        timer.onTick.addLambda(::onTimeout)
    }

}
