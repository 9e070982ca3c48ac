/*
 * Drives a car on a ride with random stops at points of interest. doStart subscribes to the car's
 * state and POI-stop signals, may pick a POI, and starts the car. A POI stop sets a countdown
 * sampled from POI_STOP_RANGE, which doTick runs down before picking another POI and restarting. A
 * change to state 2 cancels the script, and doFinish removes both listeners.
 */
package yo.lib.gl.town.car

import app.common.FloatRange
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

class ClassicCarStreetRideScript(car: Car) : CarScript(car) {


    /**
     * -1 means no POI stop is in progress.
     */
    private var stopFinishMs = -1f

    companion object {
        /**
         * Duration of a stop at a point of interest, ms.
         */
        private val POI_STOP_RANGE = FloatRange(2000f, 10000f)
    }

    private fun handleStopFinish() {
        val poi = randomisePoi()
        car.setPoi(poi)
        car.start()
    }

    /**
     * Returns null in 80% of cases or when the lane has no POIs; otherwise it picks a POI
     * uniformly, and floor(r · size) keeps the index below size.
     */
    private fun randomisePoi(): StreetLocation? {
        val lot = RandomSource
        if (lot.nextFloat() < 0.8) return null
        var pois = checkNotNull(car.lane).pois ?: return null
        return pois[(lot.nextFloat() * pois.size).toInt()]
    }


    override fun doFinish() {
        car.onStateChange.removeListener(onStateChange)
        car.onPoiStop.removeListener(onPoiStop)
    }

    override fun doStart() {
        car.onStateChange.addListener(onStateChange)
        car.onPoiStop.addListener(onPoiStop)
        val poi = randomisePoi()
        if (poi != null) car.setPoi(poi)
        car.start()
    }

    override fun doTick(deltaTime: Long) {
        if (stopFinishMs == -1f) return
        stopFinishMs -= deltaTime

        if (stopFinishMs < 0) {
            stopFinishMs = -1f
            handleStopFinish()
        }
    }

    private val onPoiStop = EventListener<Any> {
        stopFinishMs = POI_STOP_RANGE.sample()
    }

    private val onStateChange = EventListener<ActorEvent> {
    e ->
        val state = (e as VehicleStateChangeEvent).state
        if (state == 2) {
            cancel()
        }
    }
}
