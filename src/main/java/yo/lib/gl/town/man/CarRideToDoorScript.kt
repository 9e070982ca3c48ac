/*
 * Drives one man between a door and a car, in HOME or AWAY order. For HOME the car is spawned at
 * once. When it stops at the door, the man appears at the car, walks back to the door, and a
 * StreetDoorScript takes him inside. After a random wait the car drives off. For AWAY, two random
 * countdowns start the door exit and the car separately. Boarding starts only after the door
 * script has finished and the car has stopped, in either order. When the man reaches the car he is
 * removed, and detaching the street life cancels the whole script.
 */
package yo.lib.gl.town.man

import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import yo.lib.gl.town.car.Car
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetDoorScript
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

/**
 * Car brings man home or takes away from home.
 */

class CarRideToDoorScript(
    private var man: Man,
    private val doorLocation: StreetDoorLocation,
    val where: Int
) : Script() {
    /**
     * where takes HOME or AWAY, and state takes IDLE, BOARDING, CABIN or CAR_WAIT_TO_START; each
     * set is compared only against its own variable, so the shared numbers never clash.
     */
    companion object {
        const val HOME = 1
        const val AWAY = 2
        const val CABIN = 3
        const val CAR_WAIT_TO_START = 4
        const val IDLE = 1
        const val BOARDING = 2
    }

    private val streetLife: StreetLife = man.streetLife
    private var state = 0
    private lateinit var car: Car
    /**
     * Guards the lateinit car, so doFinish only unregisters from a car that spawnCar really
     * created.
     */
    private var haveCar = false

    private var isManReadyForBoarding = false
    private var isCarReadyForBoarding = false

    /**
     * Countdowns in ms that doTick decrements only while IDLE; each fires its action once when it
     * crosses zero, and zero means inactive.
     */
    private var nextDoorTryDelayMs = 0f
    /**
     * Endpoints of the boarding walk: doTick maps worldZ linearly from boardingZ1 to boardingZ2
     * onto Y and scale, so the man rises and shrinks as he nears the car.
     */
    private var boardingScale1 = 0f
    private var boardingScale2 = 0f
    private var boardingZ1 = 0f
    private var boardingZ2 = 0f
    private var boardingY1 = 0f
    private var boardingY2 = 0f
    private var manExitDelayMs = 0f
    private var carSpawnDelayMs = 0f
    private var carTakeoffDelay = 0f

    private val onStreetLifeDetach = object: EventListener<Any> {
        override fun onEvent(event: Any?) {
            cancel()
        }
    }

    /**
     * For HOME a finished door script means the man is inside, so the car starts its takeoff wait;
     * for AWAY it only marks the man ready. A cancelled door script changes nothing.
     */
    private val onDoorScriptFinish = object: EventListener<Script.ScriptEvent> {
        override fun onEvent(event: Script.ScriptEvent) {
            val doorScript = event.script as StreetDoorScript
            if (doorScript.isCancelled) return
            if (where == HOME) {
                state = CAR_WAIT_TO_START
                carTakeoffDelay = randomiseCarTakeoffDelay()
            } else {
                isManReadyForBoarding = true
                validateBoarding()
            }
        }
    }

    /**
     * HOME boarding starts as soon as the car arrives, while AWAY must also wait for the man.
     */
    private val onCarPoiStop = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            if (where == HOME) {
                startHomeBoarding()
            } else {
                isCarReadyForBoarding = true
                validateBoarding()
            }
        }
    }

    override fun doStart() {
        streetLife.onDetach.add(onStreetLifeDetach)
        val vectorScale = man.getLandscapeVectorScale()
        state = IDLE
        boardingY1 = 0f
        // At the car end Y is 20 landscape units up and scale is 0.7 of the current one, e.g.
        // scale 1 ends at 0.7.
        boardingY2 = 20 * vectorScale
        boardingScale2 = man.scale * 0.7f
        if (where == HOME) {
            spawnCar()
        } else {
            manExitDelayMs = RandomSource.nextFloat() * 1000
            carSpawnDelayMs = RandomSource.nextFloat() * 1000
        }
    }

    /**
     * Unregisters both listeners, then takes the man off the street and disposes him if that has
     * not happened yet, as on the HOME path where he went through the door.
     */
    override fun doFinish() {
        streetLife.onDetach.remove(onStreetLifeDetach)
        if (haveCar) {
            car.onPoiStop.remove(onCarPoiStop)
            haveCar = false
        }
        if (man.streetLife.isChild(man)) {
            man.streetLife.removeActor(man)
        }
        if (!man.isDisposed) {
            man.dispose()
        }
    }

    override fun doTick(step: Long) {
        // While IDLE only the countdowns run, and the return skips the boarding and takeoff
        // handling.
        if (state == IDLE) {
            if (manExitDelayMs > 0) {
                manExitDelayMs -= step
                if (manExitDelayMs <= 0) tryDoor()
            }
            if (carSpawnDelayMs > 0) {
                carSpawnDelayMs -= step
                if (carSpawnDelayMs <= 0) spawnCar()
            }
            if (nextDoorTryDelayMs > 0) {
                nextDoorTryDelayMs -= step
                if (nextDoorTryDelayMs <= 0) tryDoor()
            }
            return
        } else if (state == BOARDING) {
            val man = man
            val vz = man.vz
            var z = man.worldZ + vz * step
            // Direction 3 walks from the car toward the door (HOME); reaching boardingZ1 clamps z
            // and hands over to the door. Direction 4 walks toward the car (AWAY); reaching
            // boardingZ2 puts the man in the cabin.
            if (man.direction == 3) {
                if (z >= boardingZ1) {
                    z = boardingZ1
                    state = IDLE
                    tryDoor()
                }
            } else if (man.direction == 4) {
                if (z <= boardingZ2) {
                    state = CABIN
                    man.body.stopAnimation()
                    handleCabinEnter()
                    return
                }
            }
            // k is the fraction of the way from boardingZ1 to boardingZ2, taken from worldZ before
            // the new z is written: with Z1 = 10, Z2 = 20 and worldZ 15, k = 0.5, so Y is midway
            // and scale 1 → 0.7 gives 0.85.
            val k = (man.worldZ - boardingZ1) / (boardingZ2 - boardingZ1)
            man.worldY = boardingY1 + k * (boardingY2 - boardingY1)
            man.scale = boardingScale1 + k * (boardingScale2 - boardingScale1)
            man.worldZ = z
        }
        // When the random delay runs out the car is started unless already disposed, and the
        // script finishes.
        if (state == CAR_WAIT_TO_START) {
            carTakeoffDelay -= step
            if (carTakeoffDelay <= 0) {
                state = IDLE
                if (!car.isDisposed) car.start()
                finish()
            }
        }
    }

    private fun handleCabinEnter() {
        // Throws if the man has already left the street, so the cabin step can run only once per
        // man.
        if (!man.streetLife.isChild(man)) throw RuntimeException("Man doesn't belong to StreetLife")
        man.streetLife.removeActor(man)
        man.dispose()
        state = CAR_WAIT_TO_START
        carTakeoffDelay = randomiseCarTakeoffDelay()
    }

    private fun spawnCar() {
        // Needs the street life to have a cars controller. The car starts on the first lane of the
        // door's car street at anchor 1, with the door as its POI so onPoiStop fires there.
        val carsController = man.streetLife.carsController!!
        val car = carsController.factory.randomise()
        this.car = car
        haveCar = true
        val location = StreetLocation()
        val carStreet: CarStreet = doorLocation.carStreet ?: throw IllegalStateException("Required value was null.")
        location.lane = carStreet.lanes[0]
        location.anchor = 1
        car.setStreetLocation(location)
        car.setPoi(doorLocation)
        car.onPoiStop.add(onCarPoiStop)
        car.start()
    }

    private fun startDoorScript() {
        // HOME enters (direction 3) and the door walk ends at the man's current Z. AWAY exits
        // (direction 4) and walks out to road.z1 - 1, the same Z where the HOME boarding walk
        // ends.
        val doorScript = StreetDoorScript(doorLocation, man)
        if (where == HOME) {
            man.direction = 3
        } else {
            man.selectStreetLocation(doorLocation)
            man.direction = 4
        }
        if (where == HOME) {
            doorScript.doorScript.z2 = man.worldZ
        } else {
            val road: Road = doorLocation.road ?: throw IllegalStateException("Required value was null.")
            doorScript.doorScript.z2 = road.z1 - 1
        }
        doorScript.onFinishSignal.add(onDoorScriptFinish)
        runSubScript(doorScript)
    }

    /**
     * The location stays busy while another DoorScript uses it; in that case a retry is scheduled
     * 5000 ms later through nextDoorTryDelayMs.
     */
    private fun tryDoor() {
        if (!doorLocation.isBusy) {
            startDoorScript()
        } else {
            nextDoorTryDelayMs = 5000f
        }
    }

    /**
     * Called from both readiness events, so whichever arrives second starts the boarding.
     */
    private fun validateBoarding() {
        if (!(isManReadyForBoarding && isCarReadyForBoarding)) return
        startAwayBoarding()
    }

    private fun startAwayBoarding() {
        state = BOARDING
        boardingZ1 = man.worldZ
        // The walk ends at car Z + 0.1, which the z <= boardingZ2 check in doTick catches.
        boardingZ2 = car.worldZ + 0.1f
        man.body.setAnimationName("walk")
        man.body.startAnimation()
        man.body.isPlay = true
        man.setBigThreat(true)
        man.canDragUp = false
        boardingScale1 = man.scale
    }

    private fun startHomeBoarding() {
        state = BOARDING
        boardingScale1 = man.scale
        // Places the man at the car end of the walk, already raised and shrunk, facing back toward
        // the door. He is added to the street only if not already there.
        val road: Road = doorLocation.road ?: throw IllegalStateException("Required value was null.")
        boardingZ1 = road.z1 - 1
        boardingZ2 = car.worldZ + 0.1f
        man.updateZSpeed()
        man.worldX = doorLocation.x
        man.worldZ = boardingZ2
        man.worldY = boardingY2
        man.scale = boardingScale2
        man.direction = 3
        man.body.selectArmature("Back")
        man.body.setAnimationName("walk")
        man.body.startAnimation()
        man.body.isPlay = true
        if (!man.streetLife.isChild(man)) man.streetLife.addActor(man)
    }

    /**
     * For a draw r this gives (2r + 0.5) * 1000 ms, e.g. r = 0.25 gives 1000 ms.
     */
    private fun randomiseCarTakeoffDelay(): Float {
        return (((RandomSource.nextFloat() * 2 + 0.5) * 1000).toFloat())
    }
}
