/*
 * Manages the current train on a station landscape's track and decides when and how the next one
 * appears. After the preload task has loaded the train assets, doAfterAttach builds a TrainFactory
 * and hooks a ticker listener that counts spawnTimeout down and spawns a train when it runs out.
 * Every spawn path goes through placeTrain, which cancels the pending timeout, adds the train to
 * the track container and hooks dispose and state listeners. The state listener clears
 * currentTrain and reschedules on state 2, and sets up station passengers on state 3, which closes
 * the cycle.
 */
package app.station

import app.diagnostics.CrashReporter
import app.common.DebugFlags
import app.common.Log2
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.task.Task
import app.random.RandomUtil
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.Train
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapePart

class TrainSpawner : LandscapePart(null, null) {
    /**
     * Created in doCreatePreloadTask, which must run before doAfterAttach reads its sprite tree
     * and armature registry. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var trainCollectionPreloadTask: TrainAssetLoadTask
    var currentTrain: Train? = null
    private var lastTrainType: String? = null
    private lateinit var factory: TrainFactory
    /**
     * Counts only timer-driven spawns; it widens the upper bound of random spawn delays.
     */
    private var spawnCount: Long = 0L
    /**
     * Child part added in init; trains are drawn inside its container.
     */
    private val trackContainer = LandscapePart("track", "tunnelFront")
    /**
     * Remaining delay, reduced by ticker.delayTime each tick; -1 means no spawn is pending.
     */
    var spawnTimeout: Long = -1
    private val tickListener: EventListener<Event> = TrainTickListener()
    /**
     * One state listener is shared by every train, while each train gets its own dispose listener.
     */
    private val stateListener = TrainStateListener(this)

    init {
        add(trackContainer)
    }

    private fun preparePassengerStation(train: Train) {
        val landscape = landscape as StationLandscape2
        val streetLife = landscape.streetLife
        // Only passenger trains replace the street's men with passengers for that train; goods
        // trains leave street life as it is.
        if (train.type == "passenger") {
            val passengerTrain = train as PassengerTrain
            streetLife.disposeAllMen()
            streetLife.spawnPassengers(passengerTrain)
        }
    }

    fun scheduleSpawn(dt: Long = -1) {
        if (dt == -1L) {
            // Picks a delay from 5000 up to min(60, 30 + 5 * spawnCount) * 1000. That is 30000
            // with no spawns, 40000 after two, and capped at 60000 from the sixth spawn on.
            // Because -1 means random, a caller cannot request -1 literally.
            spawnTimeout = RandomUtil.randomLong(5000L, minOf(60L, 30L + 5 * spawnCount) * 1000L)
        } else {
            spawnTimeout = dt
        }
    }


    /**
     * type is the travel direction, 1 or 2. trainType forces passenger or goods, and null gives a
     * passenger train 40% of the time.
     */
    private fun spawnTrain(type: Int, startX: Float, trainType: String? = null) {
        // The old train is disposed here, but currentTrain is only replaced in placeTrain.
        if (currentTrain != null) {
            currentTrain!!.dispose()
        }
        val random = RandomSource.random
        val train = when {
            trainType == "passenger" -> {
                factory.createPassengerTrain()
            }
            trainType == "goods" -> {
                factory.randomTrain()
            }
            random.nextFloat() < 0.4 -> {
                factory.createPassengerTrain()
            }
            else -> {
                factory.randomTrain()
            }
        }

        train.direction = type
        var stopX = 1600f
        if (type == 1) {
            stopX = -400f
        }
        // Passenger trains always get a stop point: -400 when moving in direction 1, otherwise
        // 1600, both scaled.
        if (train.type == "passenger") train.preciseStopX = stopX*vectorScale
        var vx = 200
        if (train.type == "goods") {
            // 10% of goods trains, the branch named express, also get the stop point and keep
            // speed 200; the rest run through at 300.
            val express = random.nextFloat() < 0.1
            if (express) {
                train.preciseStopX = stopX * vectorScale
            } else {
                vx = 300
            }
        }
        // The speed is scaled and divided by 1000: with vectorScale 1, a base of 300 gives 0.3.
        // preferredVx copies it.
        train.vx = vx *vectorScale/ 1000
        train.preferredVx = train.vx

        train.x = startX
        placeTrain(train)
        train.start()
    }

    private fun placeTrain(train: Train) {
        // Any pending timed spawn is cancelled because a train now occupies the track.
        spawnTimeout = -1
        train.y = 1192f*vectorScale
        trackContainer.container.addChild(train)
        currentTrain = train
        // A fresh dispose listener per train unhooks exactly that train's listeners.
        val disposeListener = TrainDisposeListener(train, this)
        train.onDisposed.add(disposeListener)
        train.onStateChange.add(stateListener)
        lastTrainType = train.type
    }

    override fun doAfterAttach() {
        val landscape = landscape as StationLandscape2
        val life = landscape.streetLife
        val factory = life.menController.factory

        this.factory = TrainFactory(
                landscapeView = view,
                spriteTree = checkNotNull(trainCollectionPreloadTask.spriteTree),
                armatureFactoryCollection = trainCollectionPreloadTask.armatureFactoryCollection,
                manFactory = factory,
                menDensityController = life.menController.densityController
        )

        context.ticker.onTick.add(tickListener)

        val random = RandomSource.random
        // On attach, 20% of the time a train is already visible at a random x between -200 and
        // 1200; otherwise a spawn is scheduled.
        if (random.nextFloat() < 0.2) {
            val type = if (random.nextFloat() < 0.5) 1 else 2
            val startX = RandomUtil.randomBetween(-200f, 1200f)
            spawnTrain(type, startX)
        } else {
            // A zero or negative delay makes the next tick spawn at once, except exactly -1, which
            // falls into scheduleSpawn's random delay.
            val dt = (RandomUtil.nextGaussian() * 20 * 1000).toLong()
            scheduleSpawn(dt)
        }
    }

    override fun doCreatePreloadTask(): Task {
        trainCollectionPreloadTask = TrainAssetLoadTask(landscape)
        return trainCollectionPreloadTask
    }

    override fun doDetach() {
        // The ticker is unhooked first so that no countdown can spawn a train after detach.
        context.ticker.onTick.remove(tickListener)
        if (currentTrain != null) {
            currentTrain!!.dispose()
            currentTrain = null
        }
    }

    override fun doSpecialEvent(type: String): Boolean {
        // The "q" event spawns the textured tank train and reports the event as handled.
        if (type == "q") {
            spawnDebugTrain()
            return true
        }
        return false
    }

    fun resumeOrSpawnTrain() {
        val random = RandomSource.random
        val type = if (random.nextFloat() < 0.5) 1 else 2
        // The start x is at the view edge (view.width for direction 1, else 0), not off-screen as
        // with timed spawns.
        val startX = computeStartX(type)

        if (currentTrain != null) {
            if (DebugFlags.debugRespawn) {
                currentTrain!!.dispose()
                spawnTrain(type, startX)
            } else {
                // Without debugRespawn an existing train is never replaced; it is only restarted
                // if stopped, with releaseBoostStream(4000).
                if (currentTrain!!.isStopped()) {
                    currentTrain!!.start()
                    currentTrain!!.releaseBoostStream(4000)
                }
            }
        } else {
            spawnTrain(type, startX)
        }
    }

    fun spawnTexturedTankTrain() {
        if (currentTrain != null) {
            currentTrain!!.dispose()
        }
        val train = factory.createTexturedTankTrain()
        // Later assignments override these values: the train ends with no stop point (NaN) and
        // starts at 500 * vectorScale.
        train.preciseStopX = (-160*vectorScale)
        train.vx = 200*vectorScale / 1000
        train.preferredVx = train.vx
        train.x = 450*vectorScale
        train.preciseStopX = Float.NaN
        train.direction = 2
        train.x = 500*vectorScale
        placeTrain(train)
        train.start()
    }

    fun spawnPassengerTrain() {
        // Does nothing unless DebugFlags.debugRespawn is set.
        if (DebugFlags.debugRespawn) {
            if (currentTrain != null) {
                currentTrain!!.dispose()
            }
            val random = RandomSource.random
            val type = if (random.nextFloat() < 0.5) 1 else 2
            val startX = computeStartX(type)
            spawnTrain(type, startX, "passenger")
        }
    }

    fun spawnArrivingPassengerTrain() {
        if (currentTrain != null) {
            currentTrain!!.dispose()
        }
        val train = factory.createPassengerTrain()
        train.direction = 2
        var stopX = 1600f
        // direction was set to 2 just above, so stopX stays 1600.
        if (train.direction == 1) {
            stopX = -400f
        }
        train.preciseStopX = stopX*vectorScale


        val vx = 400*vectorScale / 1000
        train.preferredVx = vx

        // The train is placed standing, with zero speed and both timeouts at zero, and is not
        // started here; preferredVx holds its speed of 0.4 * vectorScale.
        train.vx = 0f

        train.stationStopTimeout = 0
        train.steamIgnitionTimeout = 0

        train.x = 850*vectorScale
        placeTrain(train)
     }

    fun spawnDepartingPassengerTrain() {
        if (currentTrain != null) {
            currentTrain!!.dispose()
        }

        val train = factory.createPassengerTrain()
        train.direction = 2

        var stopX = 1600f
        if (train.direction == 1) {
            stopX = -400f
        }
        train.preciseStopX = stopX*vectorScale

        val vx = 400*vectorScale / 1000
        train.preferredVx = vx
        train.vx = 0f

        train.stationStopTimeout = 0
        train.steamIgnitionTimeout = 0

        train.x = -500*vectorScale
        placeTrain(train)

        // The train starts at -500 scaled, and its stop point is removed after placement, so once
        // started it runs through.
        train.preciseStopX = Float.NaN
        train.start()
    }

    inner class TrainDisposeListener internal constructor(var train: Train, var spawner: TrainSpawner) : EventListener<ActorEvent> {
        /**
         * Unhooks both listeners from the disposed train; currentTrain is not cleared here.
         */
        override fun onEvent(e: ActorEvent?) {
            train.onDisposed.remove(this)
            train.onStateChange.remove(stateListener)
        }

    }

    inner class TrainTickListener : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val dt = context.ticker.delayTime
            // Counting only runs while a spawn is pending. The timeout is reset to -1 before
            // spawning, so it fires once.
            if (spawnTimeout != -1L) {
                spawnTimeout -= dt
                if (spawnTimeout < 0) {
                    spawnTimeout = -1
                    // A timeout that expires while a train is still present is reported to
                    // CrashReporter instead of spawning a second train.
                    if (currentTrain == null) {
                        val random = RandomSource.random
                        val type = if (random.nextFloat() < 0.5) 1 else 2
                        // start off-screen, beyond the edge the train enters from
                        val startX = if (type == 1) view.width + 1500 * vectorScale else -1500 * vectorScale
                        spawnTrain(type, startX)
                        spawnCount++
                    } else {
                        CrashReporter.recordException(IllegalStateException("currentTrain is not null"))
                    }
                }
            }
        }
    }

    private fun computeStartX(type: Int): Float {
        if (type == 1) return view.width.toFloat()
        return 0f
    }

    private fun spawnDebugTrain() {
        spawnTexturedTankTrain()
    }

    internal class TrainStateListener(private val spawner: TrainSpawner) : EventListener<ActorEvent> {
        override fun onEvent(e: ActorEvent?) {
            // Throws if the event is null or is not a VehicleStateChangeEvent.
            val event = checkNotNull(e) as VehicleStateChangeEvent
            val train = event.actor as Train
            Log2.info("train state change, state=${train.state}")
            // State 3 triggers station passenger setup. State 2 drops the train reference without
            // disposing it and schedules a spawn with a random delay.
            if (event.state == 3) {
                spawner.preparePassengerStation(train)
            } else if (event.state == 2){
                spawner.currentTrain = null
                spawner.scheduleSpawn(-1)
            }
        }
    }


}
