package yo.lib.mp.model.location.moment

import app.sound.DelayTimer
import app.sound.TimeFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import kotlin.math.abs

/**
 * Moves the model's moment as the user asks: to a time at once, or back to live through a short
 * transition that runs the clock forward (or back) to now.
 */
class MomentController(private val model: MomentModel) {
    val moment: Moment
        get() = model.moment

    /**
     * True from goLive() until the moment is live again.
     */
    var isLiveTransitionPending = false
        private set

    private val transitionTimer = DelayTimer(TRANSITION_STEP_MS)

    private val onTransitionTick = EventListener<Event> {
        val now = TimeFormat.toLocalTime(TimeFormat.now(), moment.getTimeZone())
        val local = moment.getLocalTimeMs()
        val gap = now - local
        if (abs(gap) <= LIVE_GAP_MS) {
            finishTransition()
            return@EventListener
        }
        moment.setLocalTimeMs(local + (gap * TRANSITION_SHARE).toLong())
        moment.apply()
    }

    init {
        transitionTimer.onTick.addListener(onTransitionTick)
    }

    /**
     * The moment's local time; setting it fixes the moment there at once, ending a transition.
     */
    var instantLocalTimeMs: Long
        get() = moment.getLocalTimeMs()
        set(value) {
            stopTransition()
            moment.setLocalTimeMs(value)
            moment.apply()
        }

    fun goLive() {
        if (moment.isLive() || isLiveTransitionPending) return
        isLiveTransitionPending = true
        transitionTimer.start()
    }

    /**
     * Stops a run back to live where it stands: the moment stays where the user set it.
     */
    fun pause() = stopTransition()

    fun dispose() {
        stopTransition()
        transitionTimer.dispose()
    }

    private fun finishTransition() {
        stopTransition()
        moment.goLive()
        moment.apply()
    }

    private fun stopTransition() {
        isLiveTransitionPending = false
        transitionTimer.stop()
    }

    companion object {
        private const val TRANSITION_STEP_MS = 30L

        /**
         * Each step covers this share of what is left to now.
         */
        private const val TRANSITION_SHARE = 0.3f

        /**
         * Closer to now than this, the moment goes live.
         */
        private const val LIVE_GAP_MS = 60 * 1000L
    }
}
