package yo.lib.mp.gl.house

import app.common.Log2
import app.sound.DelayedTask
import app.sound.TimeFormat
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

class RoomLight(private val room: Room) {
    @JvmField
    var isLit = false
    @JvmField
    var isFixed = false
    private var time = 0f
    @JvmField
    var timeSleep = 0f
    @JvmField
    var timeWake = 0f
    @JvmField
    var isAlwaysOn = false

    @JvmField
    var changed = Signal<Event>()

    /**
     * The same signal as [changed].
     */
    val changeEvent: Signal<Event>
        get() = changed

    /**
     * The room is lit, as it is at night.
     */
    val isNight: Boolean
        get() = isLit
    private var luminanceThreshold = 0.5f
    private var isChanceHit = true
    private var chance = Float.NaN
    private var delayMs = -1L
    private var scheduledMs = -1L
    private var task: DelayedTask? = null
    private var isDark = false
    private var isOutOfTime = false
    private var manualValue = false
    private var isManual = false

    private fun computeDelay() {
        // Lit spells average longer than unlit ones; for example with chance 0.6, delayMs 1500000
        // and a random 0.5, a hit gives 450000 ms and a miss 300000 ms.
        scheduledMs = ((if (isChanceHit) chance else (1 - chance)) * delayMs * RandomSource.random.nextFloat()).toLong()
    }

    private fun schedule() {
        if (task != null) {
            return
        }

        val ticker = room.house.ticker.getPrompt()
        task = (object : DelayedTask(scheduledMs) {
            override fun run(isTimeout: Boolean) {
                // Cleared first so updateTask may schedule a new task; the hit flag flips even on
                // timeout.
                task = null
                isChanceHit = !isChanceHit
                if (isTimeout) {
                    return
                }

                // A disposed room stops the toggle cycle here.
                if (room.isDisposed) {
                    return
                }
                computeDelay()
                update()
            }
        }).also { ticker.schedule(it) }
    }

    private fun updateTask() {
        val needTask = needsTask()
        // Returns when the task state already matches the need: a task exists and is needed, or
        // none exists and none is needed.
        if (task == null == !needTask) {
            return
        }

        if (needTask) {
            schedule()
        } else {
            val ticker = room.house.ticker.getPrompt()
            ticker.cancel(checkNotNull(task))
        }
    }

    fun setManual(value: Boolean) {
        // Once set, manual mode stays on; only the value can change afterwards.
        isManual = true
        manualValue = value
        update()
    }

    fun setChance(chance: Float, delayMs: Long) {
        // Out of range values are only logged and still stored.
        if (chance < 0 || chance > 1) {
            Log2.warn("chance is out of bounds, value=$chance")
        }
        this.chance = chance
        this.delayMs = delayMs
        // Starting state is drawn randomly so the share of lit rooms follows the chance.
        isChanceHit = RandomSource.random.nextFloat() < this.chance
        computeDelay()
        updateTask()
    }

    fun update() {
        if (time < 0 || time > 24 || time.isNaN()) {
            Log2.warn("RoomLight.update(), time is out of range, value=$time")
        }
        if (timeSleep < 0 || timeSleep > 24) {
            Log2.warn("RoomLight.update(), timeSleep is out of range, value=$timeSleep")
        }
        if (timeWake < 0 || timeWake > 24) {
            Log2.warn("RoomLight.update(), timeWake is out of range, value=$timeWake")
        }
        val luminance = room.house.luminance
        isDark = luminance < luminanceThreshold
        // Missing wake or sleep times keep the light off unless isFixed or manual; isAlwaysOn only
        // applies when both are set.
        isOutOfTime = if (timeWake.isNaN() || timeSleep.isNaN()) {
            true
        } else if (isAlwaysOn) {
            false
        } else {
            if (timeSleep <= timeWake) time in timeSleep..timeWake else time >= timeSleep || time <= timeWake
        }

        var value = if (isDark && !isOutOfTime && isChanceHit) {
            true
        } else {
            isFixed
        }

        // override with manual switch
        if (isManual && luminance <= 0.7f) {
            value = manualValue
            changed.dispatch(Event("change"))
        }

        if (isLit != value) {
            isLit = value
            changed.dispatch(Event("change"))
        }

        updateTask()
    }

    private fun needsTask(): Boolean {
        // A chance of 1 or more never toggles, so no task is needed.
        return isDark && !isOutOfTime && chance < 1
    }

    fun setLuminanceThreshold(value: Float) {
        luminanceThreshold = value
    }

    /**
     * Does not call update; the new time takes effect on the next update.
     */
    fun setTime(value: Float) {
        time = value
    }

    companion object {
    }
}
