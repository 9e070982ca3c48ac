package core

import app.sound.DelayTimer

/**
 * Retries an action with growing pauses: each [start] runs it once after the current delay, and
 * each run moves on to the next delay (the last one repeats). [reset] stops and goes back to the
 * first delay. Delays are in seconds.
 */
class Repeater(private val action: () -> Unit) {
    private var delays = intArrayOf(1)
    private var index = 0
    private val timer = DelayTimer(1000L, 1)

    init {
        timer.onTick.add {
            index = minOf(index + 1, delays.size - 1)
            action()
        }
    }

    fun setDelays(value: IntArray) {
        require(value.isNotEmpty())
        delays = value
        index = 0
    }

    fun start() {
        timer.stop()
        timer.setDelay(delays[index] * 1000L)
        timer.reset()
        timer.start()
    }

    fun reset() {
        timer.stop()
        index = 0
    }
}
