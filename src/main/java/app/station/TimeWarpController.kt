package app.station

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Runs the landscape's clock fast, as the station promo shows it: from [start] the moment's local
 * time moves on by [speed] landscape milliseconds for each real one, frame by frame, until [stop]
 * (the moment then stays at the time reached).
 */
class TimeWarpController(private val landscape: Landscape) {
    /** Landscape time per real time; 1440 runs a day in a minute. */
    var speed = 1440f

    var isRunning = false
        private set

    private val onTick = EventListener<Event> {
        val context = landscape.context
        val moment = context.momentModel.moment
        val dt = context.ticker.delayTime
        moment.setLocalTimeMs(moment.getLocalTimeMs() + (dt * speed).toLong())
        moment.apply()
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        landscape.context.ticker.onTick.add(onTick)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        landscape.context.ticker.onTick.remove(onTick)
    }
}
