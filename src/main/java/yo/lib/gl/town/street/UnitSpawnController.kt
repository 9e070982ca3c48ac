/*
 * Fires onSpawn so the unit count moves toward an expected count, using one reused TimerScript
 * driven by the given clock. Each change to the unit count or expected count reruns validate,
 * which restarts the timer with a new delay. A delay is running only while there are fewer units
 * than expected. When the timer finishes without being cancelled, onSpawn is dispatched. The
 * caller then reports the new count, which plans the next delay.
 */
package yo.lib.gl.town.street

import app.sound.ClockController

import app.random.RandomUtil

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.script.TimerScript
import rs.lib.mp.script.Script

class UnitSpawnController(private val ticker: ClockController) {
    /**
     * спавн юнитов через эту задержку, -1 = нет
     */
    @JvmField
    var fixedDelay = -1L
    private var delayScript: TimerScript? = null
    private var expectedUnitCount = 0
    private var unitCount = 0
    private var averageUnitLife = 1000f
    private var isInvalid = false
    fun cancel() {
        val delayScript = delayScript
        if (delayScript != null && delayScript.isRunning) {
            delayScript.cancel()
        }
    }

    fun setAverageUnitLife(value: Float) {
        // Only marks the state invalid and does not restart the timer; the new life is used at the
        // next count change or schedule call.
        if (averageUnitLife == value) return
        averageUnitLife = value
        isInvalid = true
    }

    fun setExpectedUnitCount(value: Int) {
        if (expectedUnitCount == value) return
        expectedUnitCount = value
        isInvalid = true
        validate()
    }

    fun setUnitCount(value: Int) {
        if (unitCount == value) return
        unitCount = value
        isInvalid = true
        validate()
    }

    /**
     * With nothing changed and a timer already running, the current delay is kept; otherwise the
     * timer is created once, stopped and replanned.
     */
    private fun validate() {
        if (!isInvalid) {
            val delayScript = delayScript
            if (delayScript != null && delayScript.isRunning) {
                return
            }
        }
        isInvalid = false
        var delayScript = delayScript
        if (delayScript == null) {
            delayScript = TimerScript(1000)
            delayScript.ticker = ticker
            delayScript.onFinishSignal.add(onDelay)
            this.delayScript = delayScript
        }
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        val shouldRunDelay = unitCount < expectedUnitCount
        // With enough units the timer is left stopped, so no spawn is pending.
        delayScript.isPlay = shouldRunDelay
        if (!shouldRunDelay) {
            return
        }
        // The expected count is positive here whenever unitCount is non-negative, because of the
        // check above. Example: life 1000 and 4 expected give spawnDelay 250, so the delay is
        // drawn between 125 and 375.
        val spawnDelay = averageUnitLife / expectedUnitCount
        val randomDelayFactor = 0.5f
        var delay = RandomUtil.randomBetween(spawnDelay * randomDelayFactor, spawnDelay * (1 + randomDelayFactor)).toLong()
        // fixed delay (also on first start)
        if (fixedDelay != -1L) {
            delay = fixedDelay
        }
        delayScript.duration = delay
        delayScript.start()
    }

    fun dispose() {
        if (delayScript != null) {
            if (delayScript!!.isRunning) {
                delayScript!!.cancel()
            }
            delayScript = null
        }
    }

    private val onDelay = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent?) {
            val delay = event!!.script as TimerScript
            // A cancelled timer still reports finish, so this check keeps cancel from causing a
            // spawn.
            if (delay.isCancelled) return
            onSpawn.dispatch(null)
        }
    }
    @JvmField
    var onSpawn = Signal<Any>()
    fun schedule() {
        validate()
    }

}
