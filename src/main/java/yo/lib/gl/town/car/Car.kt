/*
 * Models a street car that follows the nearest same-direction car ahead, brakes for a point of
 * interest and can be stopped or restarted by taps. Each tick in state 0 it caps its preferred
 * speed and raises its deceleration from braking distances, then hands both to tickSpeed and
 * tickMotion; in state 1 it counts down a honk timer and a start delay. start() looks up the car
 * ahead and subscribes to its state changes, so that car's return to state 0 schedules this car's
 * restart. Light updates pass the inherited light and airLight transforms on to the cabin, flasher
 * and beacon children.
 */
package yo.lib.gl.town.car

import color.ColorTransformUtil
import app.common.FloatRange
import app.common.Orientation
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import app.random.RandomUtil
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.StreetVehicle
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent
import kotlin.math.abs

open class Car(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName, SYMBOL_SCALE) {

    companion object {
        /**
         * Returns the bumper-to-bumper gap: the centre distance measured along car1's direction
         * minus both half widths. With car1 in direction 2 at screenX 300, car2 at 100 and widths
         * 80 and 60, the gap is 300 - 100 - 40 - 30 = 130; a negative result means the bounds
         * overlap.
         */
        private fun getDistance(car1: Car, car2: Car): Float {
            val rightX: Float
            val leftX: Float
            if (car1.direction == 2) {
                rightX = car1.screenX
                leftX = car2.screenX
            } else {
                rightX = car2.screenX
                leftX = car1.screenX
            }
            return rightX - leftX - car1.boundsWidth / 2 - car2.boundsWidth / 2
        }

        /**
         * Range sampled by doTap for how long a tap-requested stop lasts; tick counts it down
         * against deltaTime before starting again.
         */
        private val MANUAL_STOP_RANGE = FloatRange(60000f, 90000f)

        const val SYMBOL_SCALE = 0.85f

        /**
         * Event dispatched when this car stops at POI
         */
        const val EVENT_POI_STOP = "poiStop"

        const val BLUE_FLASHER_COLOR = 0x70A6FF
        const val RED_FLASHER_COLOR = 0xFF4E4A
    }


    @JvmField
    protected var beaconLight: BeaconLight? = null
    private var isBeaconOn = false
    private var isStopRequested = false
    private var poi: StreetLocation? = null
    /**
     * Car found ahead by findPreviousCar on the last start(); its state changes reach
     * onPreviousCarStateChange.
     */
    private var previousCar: Car? = null

    /**
     * Dispatched when this car stops to point of interest
     */
    @JvmField
    var onPoiStop = Signal<Any>()

    /**
     * Delay until the car starts moving again
     */
    private var startDelayMs: Long = -1
    /**
     * Sampled on tap, but copied into startDelayMs only when the requested stop completes in tick,
     * because stop() resets startDelayMs to -1.
     */
    private var requestedStopDelayMs: Long = -1
    /**
     * NaN means no point of interest is active, and tick then skips the POI braking branch.
     */
    private var poiX: Float = Float.NaN
    /**
     * Countdown before honking at the car ahead, -1 when idle; armed when this car comes to rest
     * behind a leader in state 1.
     */
    private var previousCarStopHonkToleranceMs: Long = -1
    /**
     * Scratch list reused by doFindVacantX and cleared on each call.
     */
    private val tempCars = ArrayList<Car>()
    @JvmField
    protected var flasherColor = -1
    /**
     * Minimum gap kept behind the car ahead while driving and checked before a tap restart;
     * randomised per car in init.
     */
    private var safeStopDistance = 0f
    /**
     * Extra clearance doFindVacantX keeps between this car and others when placing it.
     */
    private var safeDriveDistance = 0f

    private val onPreviousCarStateChange: EventListener<ActorEvent>

    /**
     * Picks the nearest car on the same street with the same direction on the leading side: larger
     * worldX when direction is 2, otherwise equal or smaller worldX. Returns null when no car
     * qualifies.
     */
    private fun findPreviousCar(): Car? {
        val street = checkNotNull(checkNotNull(lane).street)
        val n = street.actors.size
        var car: Car? = null
        var distanceToPreviousCar = Float.MAX_VALUE
        for (i in 0..n - 1) {
            val actor = street.actors[i]
            if (actor !is Car) continue
            if (this === actor) continue
            if (this.direction != actor.direction) continue
            // The comparison flips with direction, so only cars on the leading side pass this
            // check.
            if (actor.worldX > this.worldX != (this.direction == 2)) continue
            val distance = Math.abs(actor.worldX - this.worldX)
            if (car == null || distance < distanceToPreviousCar) {
                car = actor
                distanceToPreviousCar = distance
            }
        }
        return car
    }

    private fun handlePoiStop() {
        val event = ActorEvent(EVENT_POI_STOP, this)
        onPoiStop.dispatch(event)
    }

    init {

        // Both distances scale with the landscape vector scale: stop distance falls in [20, 100)
        // and drive distance in [50, 100) before scaling.
        var scale = getLandscapeVectorScale()

        val lot = RandomSource

        safeStopDistance = scale * (20 + lot.nextFloat() * 80)
        safeDriveDistance = scale * (50 + lot.nextFloat() * 50)

        setVectorGroundLightPoint(35f, 12f)

        // Only a change of the car ahead to state 0 while this car is in state 1 schedules a
        // restart. In 20% of cases startDelayMs is 0; otherwise it is up to 2000, and 1% of those
        // become 5000 to 15000. tick counts this down before calling start().
        onPreviousCarStateChange = EventListener<ActorEvent> {
        e ->
            val state = (e as VehicleStateChangeEvent).state
            if (state == 0 && this.state == 1) {
                val lot = RandomSource
                if (lot.nextFloat() < 0.2) {
                    startDelayMs = 0
                } else {
                    startDelayMs = (lot.nextFloat() * 2000).toLong()
                    if (lot.nextFloat() < 0.01) {
                        startDelayMs = ((5 + lot.nextFloat() * 10) * 1000).toLong()
                    }
                }
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        updateBeaconVisibility()
    }

    override fun doDispose() {
        // Unsubscribes from the car ahead so its signal holds no listener of this disposed car.
        previousCar?.onStateChange?.removeListener(onPreviousCarStateChange)
        super.doDispose()
    }

    /**
     * Find next position depending on next on the lane cars.
     */
    override fun doFindVacantX(x: Float): Float {
        var x = x
        // Insertion-sorts same-direction cars so the list runs from the highest worldX down when
        // direction is 2 and from the lowest up otherwise.
        tempCars.clear()
        val street = checkNotNull(checkNotNull(lane).street)
        val n = street.actors.size
        for (i in 0..n - 1) {
            val actor = street.actors[i]
            if (actor !is Car) continue
            if (this === actor) continue
            if (this.direction != actor.direction) continue
            val car = actor
            // simple enough to add just linear sorting
            val carSize = tempCars.size
            var j = 0
            while (j < carSize) {
                val otherCar = tempCars.get(j)
                if (car.worldX > otherCar.worldX == (car.direction == 2)) {
                    break
                }
                j++
            }
            tempCars.add(j, car)
        }
        val sg = Orientation.getSign(this.direction)
        val nTempCar = tempCars.size
        // When x lies within either clearance of a car, x is moved behind it by both half widths
        // plus this car's safeDriveDistance. With sg 1, a car at 500, half widths 50 and 40,
        // safeDriveDistance 60 and x 450, x becomes 500 - 150 = 350; later cars in the list are
        // then checked against the new x.
        for (i in 0..nTempCar - 1) {
            val tempCar = tempCars.get(i)
            if ((tempCar.worldX - x) * sg - (boundsWidth / 2 + tempCar.boundsWidth / 2 + safeDriveDistance) > 0) continue
            if ((x - tempCar.worldX) * sg - (tempCar.boundsWidth / 2 + boundsWidth / 2 + tempCar.safeDriveDistance) > 0) continue
            x = tempCar.worldX - (tempCar.boundsWidth / 2 + boundsWidth / 2 + safeDriveDistance) * sg
        }
        return x
    }

    /**
     * A tap in state 0 requests a stop that tick completes once speed is near zero; a tap in state
     * 1 restarts the car unless the car ahead is also in state 1 and no more than safeStopDistance
     * away.
     */
    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        if (this.state == 0) {
            isStopRequested = true
            requestedStopDelayMs = RandomUtil.randomLong(MANUAL_STOP_RANGE)
        }
        if (this.state == 1) {
            val previousCar = previousCar
            if (previousCar != null && previousCar.state == 1) {
                if (getDistance(previousCar, this) <= safeStopDistance) return
            }
            start()
        }
    }

    protected open fun doUpdateCabinLight(dob: DisplayObject) {
        dob.colorTransform = airLight
    }

    /**
     * The cabin gets airLight; a visible flasher gets light on its body child, or on itself when
     * it is not a container, and its lamp child is tinted as described below.
     */
    override fun doUpdateLight() {
        super.doUpdateLight()

        // cabin
        val cabinDob = container.getChildByNameOrNull("cabin")
        if (cabinDob != null) {
            doUpdateCabinLight(cabinDob)
        }

        var flasherDob = container.getChildByNameOrNull("flasher")
        if (flasherDob != null && flasherDob.isVisible) {
            var c = flasherDob
            var flasherLampDob: DisplayObject? = null
            if (flasherDob is DisplayContainer) {
                val flasherContainer = flasherDob
                c = flasherContainer.getChildByNameOrNull("body") ?: flasherDob
                flasherLampDob = flasherContainer.getChildByNameOrNull("lamp")
            }
            c.colorTransform = light

            if (flasherLampDob != null) {
                var ctv = airLight
                // When flasherColor is -1 the lamp uses airLight; otherwise it uses flasherColor
                // tinted by light, written into the shared v.
                if (flasherColor != -1) {
                    ctv = v
                    ColorTransformUtil.setColor(ctv, flasherColor)
                    ColorTransformUtil.multiply(ctv, light)
                }
                flasherLampDob.colorTransform = ctv
            }
        }
        // Beacon colours follow airLight on each light update.
        var beaconLight = beaconLight
        if (beaconLight != null) {
            updateBeaconLight()
        }
    }

    fun setBeaconOn(boolean: Boolean) {
        if (isBeaconOn == boolean) return
        isBeaconOn = boolean
        updateBeaconVisibility()
    }


    /**
     * Accepts the POI only if it lies more than 50 scaled units ahead of screenX in the travel
     * direction; otherwise, and for null, any earlier POI is cleared. With sign 1, scale 1 and
     * screenX 100, a POI at 140 is rejected and one at 200 is kept.
     */
    fun setPoi(value: StreetLocation?) {
        val scale = landscapeView.vectorScale
        poi = null
        poiX = Float.NaN
        if (value == null) return
        val sign = directionSign
        val screenX = screenX + 50 * scale * sign
        val poiX = value.x
        if ((poiX - screenX) * sign > 0) {
            poi = value
            this.poiX = poiX
        }
    }

    /**
     * Moves the state listener from the old car ahead to the one found now, so this car listens to
     * one leader at a time.
     */
    override fun start() {
        super.start()
        previousCar?.onStateChange?.removeListener(onPreviousCarStateChange)
        val car = findPreviousCar()
        previousCar = car
        car?.onStateChange?.addListener(onPreviousCarStateChange)
    }

    /**
     * Clears a pending tap request and start delay before stopping; tick sets startDelayMs right
     * after calling stop() and depends on this order.
     */
    override fun stop() {
        isStopRequested = false
        startDelayMs = -1
        super.stop()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        val landscapeScale = getLandscapeVectorScale()

        when (this.state) {
            0 -> {
                var preferredVx = this.preferredVx
                var vx = vx
                var preferredAcceleration = this.preferredAcceleration

                if (this.isStopRequested) preferredVx = 0f

                var honkAtPreviousCar = false
                var a: Float

                // POI braking: the braking distance at constant deceleration is vx² / (2 ·
                // acceleration).
                if (!poiX.isNaN()) {
                    val sign = directionSign
                    val screenX = screenX
                    val poiX = poiX
                    val deltaDir = sign * (poiX - screenX)
                    when {
                        // if we missed the POI
                        deltaDir < 0f -> {
                            // Passing the POI ends the approach: stop, clear the POI and dispatch
                            // EVENT_POI_STOP.
                            stop()
                            poi = null
                            this.poiX = Float.NaN
                            handlePoiStop()
                            return
                        }
                        // if it's soon to slow down
                        deltaDir < vx * vx / preferredAcceleration / 2 -> {
                            // Deceleration is raised so the car halts at the POI: with vx 0.2 and
                            // deltaDir 10, acceleration becomes 0.04 / 10 / 2 = 0.002. Speed is
                            // also capped to 0.01 scaled units.
                            preferredAcceleration = vx * vx / deltaDir / 2
                            preferredVx = Math.min(preferredVx, 0.01f * landscapeScale)
                        }
                    }
                }
                // Following: a is the distance needed to cancel the closing speed on the car ahead
                // at preferredAcceleration.
                val previousCar = this.previousCar
                if (previousCar != null) {
                    val distance = getDistance(previousCar, this)
                    val deltaVx = vx - previousCar.vx
                    val d = deltaVx * deltaVx
                    a = d / preferredAcceleration / 2
                    // Within safeStopDistance plus that distance, speed is capped to the leader's
                    // speed, and deceleration is raised so closing ends at safeStopDistance. A
                    // honk is armed if the cap is not above the current speed and the leader is in
                    // state 1.
                    if (distance <= safeStopDistance + a) {
                        preferredVx = Math.min(preferredVx, previousCar.vx)
                        if (deltaVx > 0 && a > (distance - safeStopDistance)) {
                            preferredAcceleration = d / (distance - safeStopDistance) / 2
                        }
                        if (preferredVx <= vx && previousCar.state == 1) {
                            honkAtPreviousCar = true
                        }
                    }
                }

                var dt = deltaTime.toFloat()
                tickSpeed(dt, preferredVx, preferredAcceleration)
                tickMotion(dt)
                // Near-zero speed stops the car only for a tap request or an armed honk; otherwise
                // it stays in state 0.
                if (abs(this.vx) < 0.0001f * landscapeScale) {
                    if (isStopRequested) {
                        stop()
                        // Set after stop(), which would otherwise reset it to -1.
                        startDelayMs = requestedStopDelayMs
                    } else {
                        if (honkAtPreviousCar) {
                            val lot = RandomSource
                            // The honk tolerance is 1000 to 1005 times the landscape scale.
                            previousCarStopHonkToleranceMs = ((1000f + lot.nextFloat() * 5) * landscapeScale).toLong()
                            stop()
                        }
                    }
                }

            }
            1 -> {
                // Both countdowns use -1 as idle and fire once when they drop below zero.
                if (previousCarStopHonkToleranceMs != -1L) {
                    previousCarStopHonkToleranceMs -= deltaTime
                    if (previousCarStopHonkToleranceMs < 0) {
                        previousCarStopHonkToleranceMs = -1L
                        honk(null)
                    }
                }

                if (this.startDelayMs != -1L) {
                    startDelayMs -= deltaTime
                    if (startDelayMs < 0) {
                        startDelayMs = -1
                        start()
                    }
                }
            }
        }

        // The beacon animation advances only while the beacon is visible.
        beaconLight?.let {
            if (it.isVisible) {
                it.tick(deltaTime)
            }
        }

    }

    /**
     * Copy airLight to beaconLight
     */
    protected fun updateBeaconLight() {
        beaconLight?.let {
            airLight.copyInto(it.ctv)
            it.ctvUpdated()
        }
    }

    /**
     * Shows the beacon only while isBeaconOn is true, and copies airLight into it when it becomes
     * visible.
     */
    protected fun updateBeaconVisibility() {
        beaconLight?.let {
            it.isVisible = isBeaconOn
            if (isBeaconOn) {
                updateBeaconLight()
            }
        }
    }
}
