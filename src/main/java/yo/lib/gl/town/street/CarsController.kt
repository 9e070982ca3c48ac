/*
 * Keeps the street stocked with cars whose target count follows the local hour. start fills the
 * street at once through populate, then hands a spawn schedule to UnitSpawnController; each of its
 * spawn events creates one car and reschedules, and a change of moment in the landscape context
 * also reschedules. The cars list is the shared state: afterAdded and afterRemoved keep it and the
 * controller's unit count in step. factory must be assigned before any car is created. On notable
 * date 4 at night a bunny car is spawned, and it is replaced whenever it reports state 2.
 */
package yo.lib.gl.town.street

import random.RandomSource
import math.interpolation.IntInterpolator
import math.interpolation.SamplePoint
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.script.Script
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.ClassicCarStreetRideScript
import yo.lib.gl.town.car.FordBunny
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent

class CarsController(private val host: StreetLife) {
    /**
     * The interpolator's sample points pair a local hour with a target car count, for example hour
     * 19 with 5 cars and hour 23 with 2.
     */
    companion object {
        // Density interpolator.
        private val ourDensityInterpolator = IntInterpolator(
            arrayOf(
                SamplePoint(0f, 1),
                SamplePoint(7f, 2),
                SamplePoint(9f, 4),
                SamplePoint(11f, 3),
                SamplePoint(19f, 5),
                SamplePoint(21f, 4),
                SamplePoint(22f, 3),
                SamplePoint(23f, 2),
            )
        )

        private const val AVERAGE_CAR_LIFE = 15000L
    }

    private val cars = ArrayList<Car>()
    private var spawnController = UnitSpawnController(host.context.ticker)
    lateinit var factory: CarFactory

    /**
     * Each spawn event adds one car and then schedules the next, so the schedule keeps renewing
     * itself.
     */
    private val onSpawn = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            spawn(true)
            scheduleSpawn()
        }
    }

    private val onBunnyCarStateChange = object : EventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent?) {
            val e: VehicleStateChangeEvent = event as VehicleStateChangeEvent
            // Replaces the bunny car with a new one placed instantly, so one stays in circulation.
            if (e.state == 2) {
                spawnEasterBunnyCar(true);
            }
        }
    }

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val delta: LandscapeContextDelta = (event as DeltaEvent).delta as LandscapeContextDelta
            val momentDelta = delta.momentModelDelta //Model changes
            // The expected count depends on the moment's hour, so it is recomputed only when the
            // moment changes.
            if (momentDelta != null && momentDelta.moment == true) {
                scheduleSpawn()
            }
        }
    }

    init {
        spawnController.onSpawn.add(onSpawn)
    }

    private fun findExpectedCount(): Int {
        if (!StreetLife.spawnCars) return 0
        val hour = host.context.moment.getLocalRealHour()
        return ourDensityInterpolator.interpolate(hour) as Int
    }

    private fun populate() {
        // A fixed spawn delay, meaning any value but -1, skips the initial fill.
        if (spawnController.fixedDelay != -1L) {
            return
        }
        val expectedCount = findExpectedCount()
        // When the street already holds as many cars or more, dif is zero or negative and the loop
        // creates nothing; for example, 4 expected and 1 present creates 3.
        val dif = expectedCount - cars.size
        val spawnInstantly = false

        val provision = ArrayList<Car>()
        for (i in 0 until dif) {
            val car = createRandomCar()
            car.randomiseLocation(spawnInstantly)
            provision.add(car)
        }

        for (car in provision) {
            car.start()
        }

        val context = host.context
        if (context.day.isNotableDate(4) && context.isNight) spawnEasterBunnyCar(false)
    }

    private fun scheduleSpawn() {
        if (!StreetLife.spawnCars) return
        val count = findExpectedCount()
        spawnController.setAverageUnitLife(AVERAGE_CAR_LIFE.toFloat())
        spawnController.setExpectedUnitCount(count)
        spawnController.schedule()
    }

    private fun spawnEasterBunnyCar(spawnInstantly: Boolean) {
        val car = FordBunny(host)
        car.randomise()
        var lane = car.randomiseLane()
        // One time in four, the lane is replaced by a lane of the first car street: lane 1 half
        // the time when that street has two lanes, otherwise lane 0.
        if (RandomSource.Random.nextDouble() < 0.25) {
            val streetIndex = host.carStreetIndices[0]
            val street = host.streets[streetIndex] as CarStreet
            val index = if (street.lanes.size == 2 && !(RandomSource.Random.nextDouble() < 0.5)) 1 else 0
            lane = street.lanes[index]
        }

        // desired location
        car.randomiseLocation(spawnInstantly, lane)
        car.onStateChange.add(onBunnyCarStateChange)
        val script: Script = ClassicCarStreetRideScript(car)
        car.runScript(script)
    }

    fun afterAdded(car: Car) {
        cars.add(car)
        onCountChange()
    }

    fun afterRemoved(car: Car) {
        val index = cars.indexOf(car)
        cars.removeAt(index)
        onCountChange()
    }

    fun dispose() {
        host.context.onChange.remove(onLandscapeContextChange)
        spawnController.onSpawn.remove(onSpawn)
        spawnController.dispose()
    }

    fun spawn(spawnInstantly: Boolean) {
        val car = createRandomCar()
        spawn(spawnInstantly, car)
    }

    /**
     * The context listener is added only after the first fill and schedule, so a moment change
     * cannot reschedule before then.
     */
    fun start() {
        populate()
        scheduleSpawn()
        host.context.onChange.add(onLandscapeContextChange)
    }

    fun spawn(spawnInstantly: Boolean, car: Car) {
        car.randomiseLocation(spawnInstantly)
        val script: Script = ClassicCarStreetRideScript(car)
        car.runScript(script)
    }

    private fun createRandomCar(): Car {
        return factory.randomise()
    }

    private fun onCountChange() {
        spawnController.setUnitCount(cars.size)
    }
}
