/*
 * Schedules repeated actor spawning on a street. start() spawns an initial batch, then a timer
 * waits a random delay from delayRange, spawns one entrant and reschedules itself. Each change of
 * the landscape moment checks doCanSpawn again, so the timer starts or stops as conditions change.
 * Subclasses set delayRange and override the do* hooks. start must run before any spawning, and
 * dispose detaches both the timer and the context listener.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import observable.LandscapeContextDelta
import app.random.RandomUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript

open class AbstractStreetSpawnController(streetLife: StreetLife) {
    protected var streetLife: StreetLife = streetLife
    @JvmField
    protected var delayRange: FloatRange? = null
    var isStarted = false
    protected lateinit var delayScript: TimerScript
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as LandscapeContextDelta
            val momentDelta = delta.momentModelDelta
            if (momentDelta != null && momentDelta.moment) {
                validateScheduleSpawn()
            }
            doLandscapeContextChange(delta)
        }
    }

    protected open fun doDispose() {
    }

    fun dispose() {
        doDispose()
        // delayScript is only initialised in start, so a controller that was never started has to
        // stop here.
        if (!isStarted) return
        delayScript.onFinishSignal.remove(onDelay)

        if (delayScript.isRunning) {
            delayScript.cancel()
        }

        streetLife.context.onChange.remove(onLandscapeContextChange)
    }

    protected open fun doStart() {
    }

    protected open fun doProvidePopulateCount(): Int {
        return 0
    }

    protected open fun doSpawn(isStart: Boolean) {
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
    }

    protected open fun doCanSpawn(): Boolean {
        return true
    }

    protected fun populate() {
        val count = doProvidePopulateCount()
        for (i in 0 until count) {
            spawn(false)
        }
    }

    protected fun scheduleSpawn() {
        if (delayScript.isRunning) delayScript.cancel()
        // A subclass must set delayRange before the first schedule, or this line throws.
        delayScript.duration = RandomUtil.randomLong(delayRange!!)
        delayScript.start()
    }

    fun spawn(isStart: Boolean) {
        doSpawn(isStart)
    }


    private val onDelay = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent) {
            // This guard stops a cancelled timer from spawning.
            if (delayScript.isCancelled) return
            spawn(true)
            scheduleSpawn()
        }
    }

    fun start() {
        isStarted = true
        doStart()

        val clock = streetLife.context.ticker
        delayScript = TimerScript(1000L)
        delayScript.ticker = clock
        delayScript.onFinishSignal.add(onDelay)
        delayScript.isPlay = true
        streetLife.context.onChange.add(onLandscapeContextChange)
        // If spawning is not allowed now, the timer stays idle until a moment change lets
        // validateScheduleSpawn start it.
        if (doCanSpawn()) {
            populate()
            scheduleSpawn()
        }
    }

    protected fun validateScheduleSpawn() {
        val canSpawn = doCanSpawn()
        // This acts only when the allowed state and the running state disagree, so a running timer
        // is not restarted on every moment change.
        if (canSpawn == delayScript.isRunning) return
        if (canSpawn) scheduleSpawn() else delayScript.cancel()
    }
}
