/*
 * Retries a callback with growing delays: each scheduleNextRetry call starts a one-shot wait taken
 * from the intervals (seconds) at the current retry count, and the timer's tick runs the callback.
 * The retry count is shared state across all methods: reset clears it, rollbackRetry takes one
 * back, and setEnabled uses it to restart or pause a pending wait. dispose must be called last,
 * since it unhooks the tick listener added at construction.
 */
package app.common

import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class AutoRepeater(private val callback: () -> Unit) {
    private var enabled = false
    private val timer = DelayTimer(1000L, 1)
    private var intervals = defaultIntervals
    @JvmField
    var name: String? = null
    var retryCount = 0
        private set
    val isRunning: Boolean
        get() = timer.isRunning()

    /**
     * The tick runs the callback as given; it does not schedule another retry, so the callback
     * must call scheduleNextRetry if it wants one.
     */
    private val tickListener: EventListener<Event> = EventListener { event: Event? ->
        Log2.info("AutoRepeater.onRetryTick(), name=" + this.name)
        invokeCallback()
    }

    init {
        timer.event.add(tickListener)
    }

    /**
     * Seconds become milliseconds, and counts past the table reuse its last entry: with the
     * defaults, count 2 gives 10,000 ms and count 9 gives 1,800,000 ms.
     */
    private fun getDelay(retryCountParam: Int): Long {
        val maxDelay = intervals[intervals.size - 1] * 1000L
        if (retryCountParam < intervals.size) {
            return intervals[retryCount] * 1000L
        }
        return maxDelay
    }

    /**
     * Only acts while a wait is pending: it takes back the count that wait added and resets the
     * timer.
     */
    fun rollbackRetry() {
        if (!timer.isRunning()) {
            return
        }
        retryCount--
        timer.reset()
    }

    /**
     * Drops the pending retry; the retry count stays, so the next one waits longer.
     */
    fun stop() {
        timer.stop()
    }

    fun dispose() {
        timer.stop()
        timer.event.remove(tickListener)
    }

    fun reset() {
        retryCount = 0
        timer.reset()
    }

    /**
     * The delay is read before the count goes up, so the first call waits intervals[0] (1 s by
     * default), the second 5 s, and the eighth and later 30 min.
     */
    fun scheduleNextRetry() {
        val delay = getDelay(retryCount)
        this.retryCount++
        timer.reset()
        timer.setDelay(
            delay
        )
        Log2.info("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + delay + ", name=" + this.name)
        timer.start()
    }

    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) {
            return
        }
        this.enabled = enabled
        // With no retry counted, nothing is pending, so only the flag changes.
        if (retryCount == 0) {
            return
        }
        if (!enabled) {
            timer.stop()
            return
        }
        // Re-enabling restarts the wait for the current count without adding a retry.
        val delay = getDelay(retryCount)
        Log2.info("AutoRepeater.start(), intervalMs=" + delay + ", name=" + this.name)
        timer.reset()
        timer.setDelay(delay)
        timer.start()
    }

    fun setIntervals(intervals: IntArray) {
        this.intervals = intervals
    }

    private fun invokeCallback() {
        callback.invoke()
    }

    companion object {
        private val defaultIntervals = intArrayOf(1, 5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
    }
}
