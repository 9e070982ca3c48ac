/*
 * Moves people between a house door, the bench in front of it and the street. install hooks two
 * handlers. When the door spawns a man, he walks out either to a reserved seat or on to a random
 * gate. When a man leaves his seat, he either goes back in through the door or walks to the street
 * and a gate. createScriptFor chooses between bench and door for a man arriving at the house.
 * Script start and finish signals flip the busy flag, which is mirrored into the gate location and
 * steers people toward the bench or the street.
 */
package app.landscape.buildings

import java.util.ArrayList

import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.SequenceScript
import app.common.Log2
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.BenchSeat
import yo.lib.gl.town.man.DoorScript
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

class BenchSitController(private val street: Street, val bench: BenchPart, val doorLocation: DoorLocation, private val gateLocation: GateLocation, private val baseZ: Float) {
    /**
     * This is true while a door script runs. Change it only through setBusy, so that the gate
     * location stays in step.
     */
    private var busy = false

    private val exitHandler = object : BenchPart.ExitHandler {
        override fun onExit(seat: BenchSeat, man: Man) {
            val script =
                if (Math.random() < 0.5 && !busy) {
                    createSeatRoute(seat)
                } else {
                    createSeatExitRoute(seat)
                }
            man.runScript(script)
        }
    }

    private val spawnHandler = object : DoorLocation.SpawnHandler {
        override fun handleSpawn(location: DoorLocation, man: Man) {
            // This only logs, and the spawn still goes ahead.
            if (busy) {
                Log2.error("Door is busy")
            }
            this@BenchSitController.doorLocation.door.spawnMan(man)
            val scriptToRun: Script
            // All four checks must pass before he heads for the bench, and the random draw is
            // reached only if the first three hold. reserveSeat must then return a seat, or
            // checkNotNull throws.
            if (man.canSitFront && this@BenchSitController.bench.isGoodCondition() && this@BenchSitController.bench.haveVacantSeat() && Math.random() < 0.5) {
                // from door to seat script
                val seat = checkNotNull(this@BenchSitController.bench.reserveSeat(man))
                scriptToRun = createDoorThenSeatScript(seat)
            } else {
                scriptToRun = createDoorScript(man)
            }
            scriptToRun.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
                override fun onEvent(event: Script.ScriptEvent?) {
                    setBusy(true)
                }
            })
            scriptToRun.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
                override fun onEvent(event: Script.ScriptEvent?) {
                    setBusy(false)
                }
            })
            man.runScript(scriptToRun)
        }
    }

    /**
     * Builds the route from the seat back to the door: the seat on the bench line, then 2 units
     * lower in z, then a point near the door's enter x. An uncancelled finish then runs a
     * DoorScript with direction 3 to take the man in.
     */
    private fun createSeatRoute(seat: BenchSeat): ManRouteScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val man = checkNotNull(seat.man)

        val pointList = ArrayList<StreetLocation>()
        val p1 = StreetLocation().apply {
            x = seat.x
            z = bench.z
            pointList.add(this)
        }
        val p2 = StreetLocation().apply {
            x = seat.x
            z = bench.z - 2
            pointList.add(this)
        }
        val door = this.doorLocation.door
        val p3 = StreetLocation().apply {
            // Math.random() lies in [0, 1), so the offset lies in (-enterRadius, enterRadius].
            // With x 100 and radius 8, x falls in (92, 108].
            x = (door.enterScreenPoint.x + door.enterRadius * 2 * (0.5 - Math.random())).toFloat()
            pointList.add(this)
        }
        val script = ManRouteScript(man, pointList)
        script.onFinishCallback = object : Script.OnFinishCallback {
            override fun onEvent(s: Script) {
                if (s.isCancelled) return

                val script = DoorScript(man, this@BenchSitController.doorLocation)
                script.direction = 3
                man.runScript(script)
            }
        }
        script.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(true)
            }
        })
        script.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(false)
            }
        })
        return script
    }

    /**
     * Uses the same first three points as createSeatRoute, then adds a street point at a random z.
     * An uncancelled finish sends the man to a random gate. No busy listeners are attached here.
     */
    private fun createSeatExitRoute(seat: BenchSeat): ManRouteScript {
        val man = checkNotNull(seat.man)

        val door = this.doorLocation.door

        val pointList = ArrayList<StreetLocation>()
        val p1 = StreetLocation().apply {
            x = seat.x
            z = bench.z
            pointList.add(this)
        }
        val p2 = StreetLocation().apply {
            x = seat.x
            z = bench.z - 2
            pointList.add(this)
        }
        val p3 = StreetLocation().apply {
            x = (door.enterScreenPoint.x + door.enterRadius * 2 * (0.5f - Math.random())).toFloat()
            pointList.add(this)
        }
        val p4 = StreetLocation().apply {
            road = street
            z = street.randomiseZ()
            pointList.add(this)
        }

        val script = ManRouteScript(man, pointList)
        script.onFinishCallback = object : Script.OnFinishCallback {
            override fun onEvent(s: Script) {
                if (s.isCancelled) return
                walkToRandomGate(man)
            }
        }
        return script
    }

    /**
     * Runs two steps in sequence. The door script brings the man out to the bench's z, then a
     * route from where he stands goes to the seat's x and onto the seat.
     */
    private fun createDoorThenSeatScript(seat: BenchSeat): SequenceScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val man = checkNotNull(seat.man)
        val sequence = SequenceScript()

        // man steps out of the door up to the bench line
        val script = DoorScript(man, this.doorLocation)
        script.direction = 4
        script.z2 = bench.z
        script.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(true)
            }
        })
        script.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(false)
            }
        })
        sequence.add(script)


        val pointList = ArrayList<StreetLocation>()
        val p1 = StreetLocation().apply {
            x = seat.x
            pointList.add(this)
        }
        pointList.add(BenchLocation(null, seat))

        val script2 = ManRouteScript(man, pointList)
        script2.startFromCurrentLocation = true
        sequence.add(script2)
        return sequence
    }

    /**
     * Brings the man out of the door to baseZ. Only a finish that was not cancelled clears busy
     * and sends him on to a random gate.
     */
    private fun createDoorScript(man: Man): Script {
        if (busy) {
            Log2.error("Door is busy")
        }

        val script = DoorScript(man, doorLocation)
        script.direction = 4
        script.z2 = this.baseZ
        script.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(true)
            }
        })
        script.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                if ((event as Script.ScriptEvent).script.isCancelled) return

                setBusy(false)
                walkToRandomGate(man)
            }
        })
        return script
    }

    /**
     * Routes from this house's gate to a finish picked by the men controller. The router fills the
     * list, which becomes a new route script. A finish equal to the start is only logged.
     */
    private fun walkToRandomGate(man: Man) {
        val menController = man.streetLife.menController
        val start = gateLocation
        val finish = menController.randomiseRouteFinish(man, start)
        if (finish === start) {
            Log2.error("start == finish")
        }
        val route = ArrayList<StreetLocation>()
        menController.router.buildRoute(start, finish, route)
        man.runScript(ManRouteScript(man, route))
    }


    /**
     * Builds the approach from outside. He goes first to a random z in [baseZ + 20, baseZ + 40),
     * so a baseZ of 100 gives 120 to 140. Next he moves to the seat's x, then to bench.z - 1, and
     * finally onto the seat.
     */
    private fun createSitRoute(seat: BenchSeat): ManRouteScript {
        val man = checkNotNull(seat.man)
        val pointList = ArrayList<StreetLocation>()
        pointList.add(StreetLocation().apply {
            z = baseZ + 20 + 20 * RandomSource.Default.nextFloat()
        })
        pointList.add(StreetLocation().apply {
            x = seat.x
        })
        pointList.add(StreetLocation().apply {
            z = bench.z - 1
        })
        pointList.add(BenchLocation(null, seat))

        val script = ManRouteScript(man, pointList)
        script.startFromCurrentLocation = true
        return script
    }

    /**
     * Walks the man into the door with direction 3 and holds busy while that runs.
     */
    private fun createDoorOnlyScript(man: Man): DoorScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val script = DoorScript(man, doorLocation)
        script.direction = 3
        script.onStartSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(true)
            }
        })
        script.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                setBusy(false)
            }
        })
        return script
    }

    /**
     * Repeated values return early, so the gate is written only on a change.
     */
    private fun setBusy(value: Boolean) {
        if (busy == value) return
        busy = value
        updateBusy()
    }

    private fun updateBusy() {
        this.gateLocation.isBusy = busy
    }

    /**
     * Builds a script but does not run it. Every path returns a non-null script.
     */
    fun createScriptFor(man: Man): Script? {
        // a busy door sends the man to the bench instead, when he can sit there
        return if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && (Math.random() < 0.5 || busy)) {
            val seat = checkNotNull(bench.reserveSeat(man))
            createSitRoute(seat)
        } else {
            createDoorOnlyScript(man)
        }
    }

    /**
     * Until this runs, the bench and the door have none of this controller's handlers.
     */
    fun install() {
        this.bench.exitHandler = this.exitHandler
        this.doorLocation.spawnHandler = this.spawnHandler
    }
}
