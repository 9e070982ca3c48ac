/*
 * Tracks which of a list of hour-stamped states the moment's local real hour falls in, and
 * dispatches onStateChange when that state changes. States are kept sorted by realHour, and
 * updateState finds the active index. While the moment is live, a DelayTimer is armed to fire when
 * the next state's hour arrives, wrapping past midnight. Moment changes and timer ticks both lead
 * back to updateState, and dispose unhooks both.
 */
package app.sound

import app.common.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.time.Moment

class LocalTimeMonitor(moment: Moment? = null) {
    @JvmField
    var onStateChange = Signal<LocalTimeEvent>()
    private val timer = DelayTimer(1000)
    private var moment: Moment? = null
    private var states: List<LocalTimeEvent> = ArrayList()
    /**
     * Search start for computeIndex, kept between calls so the walk usually moves only a step or
     * two.
     */
    private var index = 0
    /**
     * Starts at 0, so before the first update currentState reports states[0], and a first computed
     * index of 0 dispatches nothing.
     */
    private var currentIndex = 0
    private var name: String? = null

    init {
        if (moment != null) {
            this.moment = moment
            moment.onChange.addLambda(this::onMomentChange)
        }
        timer.onTick.addLambda(this::tick)
        scheduleNextTick()
    }

    val currentState: LocalTimeEvent?
        get() {
            if (currentIndex == -1) return null
            return if (currentIndex > states.count() - 1) null else states[currentIndex]
        }

    val currentStateName: String?
        get() {
            return currentState?.state
        }

    fun dispose() {
        timer.stop()
        timer.onTick.removeLambda(this::tick)
        moment?.onChange?.removeLambda(this::onMomentChange)
    }

    fun setStates(events: List<LocalTimeEvent>) {
        states = events.sortedWith(RealHourComparator())
        if (moment == null) return
        updateState()
    }

    fun setMoment(moment: Moment?) {
        if (moment == null) {
            Log2.error("LocalTimeMonitor.setMoment(), moment is undefined")
            return
        }
        if (this.moment === moment) return
        this.moment?.let {
            it.onChange?.removeLambda(this::onMomentChange)
        }
        this.moment = moment
        moment.onChange.addLambda(this::onMomentChange)
        updateState()
        // Called again after updateState because only this call stops the timer when the new
        // moment is not live.
        scheduleNextTick()
    }

    private fun computeDelay(): Long {
        val m = checkNotNull(moment)
        val hour = m.getLocalRealHour()
        // Needs at least one state, and callers reach here only after scheduleNextTick's empty
        // check. With states at 6, 12 and 20, currentIndex 1 and hour 14, the next state is at 20,
        // giving a delay of 6 h = 21,600,000 ms. With currentIndex 2 and hour 22 the next state is
        // at 6, giving -16 + 24 = 8 h.
        val nextStateIndex = (currentIndex + 1) % states.count()
        val nextState = states[nextStateIndex]
        val fromHour = nextState.realHour - hour

        val hours = if (fromHour < 0) fromHour + 24 else fromHour
        var delay = (hours * 60 * 60 * 1000).toLong()
        if (delay < 0) {
            Log2.error("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=$name")
            delay = 0
        }
        return delay
    }

    /**
     * Returns the last state whose realHour is at or below the current hour. When the hour is
     * before the first state, it returns the last state, which carries over from the previous day.
     * With states 6, 12 and 20, hour 14 from index 0 walks up to index 2, sees 14 < 20 and returns
     * 1; hour 3 returns 2.
     */
    private fun computeIndex(): Int {
        val realHour = moment!!.getLocalRealHour()
        val n = states.count()
        if (index > n - 1) index = 0
        var loopCount = 1000 // emergency break for possible infinite loop
        while (true) {
            if (realHour >= states[index].realHour) {
                while (true) {
                    if (index == n - 1) {
                        return index
                    }
                    index++
                    if (realHour < states[index].realHour) {
                        index--
                        return index
                    }
                    loopCount--
                    if (loopCount == 0) {
                        Log2.error("Infinite loop in LocalTimeMonitor")
                        return 0
                    }
                }
            } else {
                if (index == 0) {
                    return n - 1
                } else {
                    index--
                }
            }
            loopCount--
            if (loopCount == 0) {
                Log2.error("Infinite loop in LocalTimeMonitor")
                return 0
            }
        }
    }

    private fun onMomentChange(event: Event) {
        updateState()
        scheduleNextTick()
    }

    private fun scheduleNextTick() {
        val m = moment
        if (m == null || !m.isLive() || states.isEmpty()) {
            timer.stop()
            return
        }
        val delay = computeDelay()
        timer.setDelay(delay)
        timer.start()
    }

    private fun updateState() {
        if (moment == null) {
            return
        }

        if (states.size == 0) {
            return
        }

        val m = moment!!
        val newIndex = computeIndex()
        val oldIndex = currentIndex
        currentIndex = newIndex
        if (m.isLive()) {
            // Rescheduling here uses the updated currentIndex.
            scheduleNextTick()
        }

        if (oldIndex == newIndex) {
            return
        }

        val e = states[newIndex]
        onStateChange.dispatch(LocalTimeEvent(e.realHour, e.state))
    }

    private fun tick(event: Event) {
        updateState()
    }

    class RealHourComparator: Comparator<LocalTimeEvent> {

        override fun compare(o1: LocalTimeEvent?, o2: LocalTimeEvent?): Int {
            return compareValues(o1!!.realHour, o2!!.realHour)
        }
    }
}
