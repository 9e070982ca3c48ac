/*
 * Drives a tappable clock on a landscape. It builds hour and minute hand objects from named
 * children of the container and plays a cuckoo sound on tap. It runs a one-second timer only while
 * the moment is live and playback is on, and recomputes that state whenever the moment changes or
 * play toggles. While live, the timer and the per-frame update both push the current time to the
 * hands, but only when the whole-minute count has changed. dispose detaches the listeners, hands,
 * timer and sound.
 */
package yo.lib.gl.town.clock

import app.sound.ClockController
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.time.Moment
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.sound.town.TownClockSoundController

class Clock(landscape: Landscape, private val container: DisplayContainer) {
    private var isLiveMode = false
    private var isPlay = false
    /**
     * Minutes since the time origin that were last forwarded to the hands, so reflectLiveTime can
     * skip calls within the same minute.
     */
    private var lastLiveMinuteCount = 0L
    private var handles = ArrayList<ClockHandle>()
    private val tapListener: TapListener = TapListener()

    private val onMomentChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            validateLiveMode()
        }
    }
    private val onTap = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            handleTap()
        }
    }
    val ticker: ClockController
    val moment: Moment

    var soundController: TownClockSoundController
        private set
    private var liveTimer: DelayTimer
    private val onLiveSecond = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val time = moment.getTimeMs()
            reflectLiveTime(time)
        }
    }

    init {
        val context = landscape.context
        ticker = context.ticker
        moment = context.moment
        liveTimer = DelayTimer(1000)
        moment.onChange.add(onMomentChange)
        soundController = TownClockSoundController(context.soundManager, context)
        handles.add(ClockHandle(this, ClockHandle.TYPE_HOUR, container.getChildByName("hour_handle")))
        handles.add(ClockHandle(this, ClockHandle.TYPE_MINUTE, container.getChildByName("minute_handle")))
        container.setInteractive(true)
        tapListener.start(container, onTap)
        validateLiveMode()
    }

    private fun reflectLiveTime(time: Long) {
        // For example, a time of 125000 ms gives 2.08, which truncates to 2, so every call from
        // 120000 to 179999 ms is forwarded once.
        val minuteCount = (time / 60000.0).toLong()
        if (lastLiveMinuteCount == minuteCount) return
        lastLiveMinuteCount = minuteCount
        for (handle in handles) {
            handle.liveSecond(time)
        }
    }

    private fun validateLiveMode() {
        // Live needs both a live moment and play, so pausing stops the timer even while the moment
        // stays live.
        val live = moment.isLive() && isPlay
        // Returning early when nothing changed keeps the tick listener from being added twice or
        // removed when absent.
        if (isLiveMode == live) return
        isLiveMode = live
        if (live) liveTimer.start() else liveTimer.stop()
        if (live) {
            liveTimer.onTick.add(onLiveSecond)
            // Pushes the current time at once instead of waiting up to a second for the first
            // tick.
            reflectLiveTime(moment.getTimeMs())
        } else {
            liveTimer.onTick.remove(onLiveSecond)
        }
    }

    fun dispose() {
        tapListener.stop()
        moment.onChange.remove(onMomentChange)
        for (handle in handles) {
            handle.dispose()
        }
        // The tick listener is attached only while live, so it is removed and the timer stopped
        // only in that case.
        if (isLiveMode) {
            liveTimer.onTick.remove(onLiveSecond)
            liveTimer.stop()
        }
        soundController.dispose()
    }

    fun setPlay(isPlay: Boolean) {
        if (this.isPlay == isPlay) {
            return
        }
        // The sound controller gets the new state before live mode is recomputed from it.
        soundController.setPlay(isPlay)
        this.isPlay = isPlay
        validateLiveMode()
    }

    /**
     * Called each update by the owning part; it is cheap because unchanged minutes are ignored.
     */
    fun update() {
        if (isLiveMode) {
            reflectLiveTime(moment.getTimeMs())
        }
    }

    private fun handleTap() {
        soundController.playCuckoo()
    }
}
