/*
 * Base for cancellable, tickable steps. start sets the flags, dispatches onStartSignal, calls
 * doStart and hooks onTick of the ticker. Each tick passes the ticker's delayTime first to the
 * running sub-script and then to doTick. Subclasses end a run by calling finish: it unhooks the
 * ticker, clears isRunning, calls doFinish, then notifies onFinishCallback and onFinishSignal.
 * cancel cascades into the sub-script and reuses the same finish path. A script holds at most one
 * sub-script; replacing it cancels the old one.
 */
package rs.lib.mp.script

import app.common.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import app.sound.ClockController

open class Script {
    @JvmField
    var onStartSignal: Signal<ScriptEvent> = Signal<ScriptEvent>()
    var isStarted: Boolean = false
        protected set

    /**
     * True when the script was started and has not been cancelled.
     */
    val isComplete: Boolean
        get() = isStarted && !isCancelled
    @JvmField
    var isRunning: Boolean = false
    @JvmField
    var isCancelled: Boolean = false
    @JvmField
    var onFinishSignal: Signal<ScriptEvent> = Signal<ScriptEvent>()
    @JvmField
    var onFinishCallback: OnFinishCallback? = null
    /**
     * Setting this replaces onFinishCallback with a wrapper; setting onFinishCallback directly
     * does not change this property.
     */
    var onFinishCallbackFun: ((Script) -> Unit)? = null
        set(value) {
            if (field == value) return
            field = value
            onFinishCallback = if (value != null) {
                object : OnFinishCallback {
                    override fun onEvent(script: Script) {
                        value(script)
                    }
                }
            } else {
                null
            }
        }
    @JvmField
    protected var subScript: Script? = null

    /**
     * Pauses or resumes ticking; the running sub-script follows the same state.
     */
    open var isPlay: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // The sub-script gets the new state before this script's own doPlay runs.
            subScript?.isPlay = value
            doPlay(value)
        }
    var isPlaySimulation: Boolean = false // lets tick() run even while not playing
    open var ticker: ClockController? = null
        set(value) {
            // Changes are ignored while running, because finish unhooks the listener from
            // whichever ticker is set then.
            if (isRunning) {
                Log2.warn("Script is already running, skipped, script=$this")
                return
            }
            field = value
        }
    var uin = 0f
    /**
     * One event instance is reused for every start and finish dispatch, typed "finish" even when
     * onStartSignal sends it.
     */
    private val tempFinishEvent = ScriptEvent(this, "finish")
    /**
     * Captures the stack at construction; startStack and finishStack are captured the same way in
     * start and finish.
     */
    var constructionStack: Exception? = Exception()
    private val onTickerTick = object : EventListener<Event> {
        public override fun onEvent(event: Event) {
            this@Script.tick(checkNotNull(ticker).delayTime)
        }
    }

    init {
        // The companion counter is shared by all scripts, so instances get 0, 1, 2 and so on in
        // creation order.
        uin = ourCounter++
    }

    var finishStack: Exception? = null
    var startStack: Exception? = null

    /**
     * Cases: already cancelled only warns; never started marks it cancelled and notifies finish
     * listeners without doCancel or doFinish; already finished does nothing; running cancels the
     * sub-script, calls doCancel, then finishes.
     */
    fun cancel() {
        if (isCancelled) {
            Log2.warn("Script.cancel(), already cancelled, this=$this")
            return
        }
        if (!isStarted) {
            isCancelled = true
            onFinishCallback?.onEvent(this)
            onFinishSignal.dispatch(tempFinishEvent)
            return
        }
        if (!isRunning) {
            return
        }
        isCancelled = true
        val s = subScript
        if (s != null && s.isRunning) {
            s.cancel()
        }
        doCancel()
        // doCancel may already have called finish; returning here prevents a second finish and a
        // duplicate notification.
        if (!isRunning) {
            // detect synchronous cancellation
            return
        }
        finish()
    }

    protected open fun finish() {
        val ticker = this.ticker
        if (ticker != null) {
            ticker.onTick.removeListener(onTickerTick)
        }
        // The ticker listener is removed and finishStack recorded even when the call is then
        // rejected below.
        finishStack = Exception()
        if (!isRunning) {
            Log2.warn("Script.finish(), unexpected call, the script is not running")
            return
        }
        isRunning = false
        doFinish()
        onFinishCallback?.onEvent(this)
        onFinishSignal.dispatch(tempFinishEvent)
    }

    fun runSubScript(script: Script?) {
        runSubScript(script, null)
    }

    protected fun runSubScript(subScript: Script?, callback: OnFinishCallback? = null) {
        val parent = this
        if (subScript == null) {
            Log2.warn("Script.runSubScript(), script missing")
            return
        }
        // The old sub-script's finish listener clears this.subScript before the new one is stored.
        this.subScript?.cancel()
        this.subScript = subScript
        subScript.onFinishSignal.addPersistentListener(object : EventListener<ScriptEvent> {
            public override fun onEvent(event: ScriptEvent) {
                // Only clears the reference if this sub-script is still the current one; the
                // callback fires only on a non-cancelled finish.
                if (subScript == parent.subScript) {
                    parent.subScript = null
                }
                if (callback != null) {
                    if (!subScript.isCancelled) {
                        callback.onEvent(subScript)
                    }
                }
            }
        })
        subScript.start()
        // If the sub-script finished inside start, its listener already cleared the reference, so
        // its play state is not copied.
        if (this.subScript == null) {
            // sync call
            return
        }
        // Copied after start so that a paused parent leaves the new sub-script paused too.
        subScript.isPlay = isPlay
    }

    open fun start() {
        startStack = Exception()
        // Restarting a running script cancels it first, which fires its finish notifications,
        // before the flags are reset.
        if (isRunning) {
            Log2.warn("Script is already running, cancelled.")
            cancel()
        }
        isStarted = true
        isCancelled = false
        isRunning = true
        onStartSignal.dispatch(tempFinishEvent)
        doStart()
        val ticker = this.ticker
        if (ticker != null) {
            ticker.onTick.addListener(onTickerTick)
        }
    }

    fun tick(t: Long) {
        // A paused script ignores ticks unless isPlaySimulation is set; the sub-script is ticked
        // before this script's doTick.
        if (!this.isPlay && !this.isPlaySimulation) return
        if (subScript != null) subScript!!.tick(t)
        doTick(t)
    }

    //=================================================================================
    // protected virtual methods
    //---------------------------------------------------------------------------------
    protected open fun doStart() {}
    protected open fun doCancel() {}
    protected open fun doFinish() {}
    protected open fun doTick(t: Long) {}
    protected open fun doPlay(value: Boolean) {}

    //---------------------------------------------------------------------------------
    // protected virtual methods
    //=================================================================================
    fun interface OnFinishCallback {
        fun onEvent(script: Script)
    }

    class ScriptEvent(@JvmField var script: Script, type: String) : Event(type)

    companion object {
        private var ourCounter = 0f
    }
}
