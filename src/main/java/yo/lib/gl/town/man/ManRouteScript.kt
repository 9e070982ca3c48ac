/*
 * Walks a man along a queue of reserved street locations, one segment at a time. doStart reserves
 * every location, decides from the last location's anchor whether finishing means leaving street
 * life, and drops the first location unless the walk starts from the man's current spot.
 * startNextRouteSegment compares where the man stands with the head of the queue and starts a gate
 * exit, gate entry, street walk, avenue walk, or a vertical or horizontal step. Each finish
 * listener removes and releases the head, selects it as the man's location and starts the next
 * segment, until the queue empties and finish(location) runs.
 */
package yo.lib.gl.town.man

import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import app.common.DebugFlags
import app.common.Log2
import yo.lib.gl.creature.WalkBehavior
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

/*
 * Follow a set of StreetLocation's.
 * Roate script consists of 4 types of movements.
 * 1) a walk from one street road to another street road
 * 2) an entrance movement - to enter a house, cafe, etc
 * 3) an exit movement - to go out from a gate (from inside a house)
 * 4) a walk in an avenue=to cross a street
 */
class ManRouteScript(man: Man, val route: ArrayList<StreetLocation>) : ManScript(man) {
    /**
     * By default the first location in the route is interpreted as start location.
     * If startFromCurrentLocation is set true, then the route is followed from the current location.
     */
    var startFromCurrentLocation = false

    /**
     * Man decides to exit street life and goes completely
     */
    private var isExit = true

    init {
        // An empty route is only logged here, not rejected.
        if (route.size == 0) Log2.error("ManRouteScript(), route is empty")
    }

    /**
     * Runs after a StreetWalkScript. The head is consumed only once the man's z matches it;
     * otherwise a vertical walk is started first, and onVerticalWalkFinish consumes the head
     * later.
     */
    private val onStreetWalkFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            val s = checkNotNull(e).script
            s.onFinishSignal.remove(this)
            // A cancelled sub-script or a disposed man stops the chain and leaves the route as it
            // is.
            if (s.isCancelled) return
            if (man.isDisposed) {
                return
            }
            val location = route[0]
            val worldZ = man.worldZ
            val locationWorldZ = location.z
            // A NaN z means the location accepts any depth. For example, with worldZ 5 and
            // location z 8, the man first walks vertically to 8.
            if (worldZ != locationWorldZ && !locationWorldZ.isNaN()) {
                val script = ManVerticalWalkScript(man)
                script.checkTargetOnTick = true
                script.targetZ = if (location.z.isNaN()) checkNotNull(man.streetLocation).z else location.z
                script.onFinishSignal.add(onVerticalWalkFinish)
                runSubScript(script)
                return
            }
            // release() balances the reserve() that doStart made for this location.
            route.removeAt(0).release()
            if (route.size == 0) {
                finish(location)
                return
            }
            man.selectStreetLocation(location)
            startNextRouteSegment()
        }
    }

    /**
     * Runs after an avenue crossing. The head is now reached, so it is consumed and the next
     * segment starts.
     */
    private val onAvenueWalkFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            val s = checkNotNull(e).script
            s.onFinishSignal.remove(this)
            if (s.isCancelled) return
            if (man.isDisposed) {
                return
            }
            val location = route.removeAt(0)
            location.release()
            if (route.size == 0) {
                finish(location)
                return
            }
            man.selectStreetLocation(location)
            startNextRouteSegment()
        }
    }

    /**
     * Runs after a vertical step. It consumes the head the same way as the other walk listeners.
     */
    internal val onVerticalWalkFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            val s = (e as Script.ScriptEvent).script
            s.onFinishSignal.remove(this)
            if (s.isCancelled) return
            val location = route.removeAt(0)
            location.release()
            if (route.size == 0) {
                finish(location)
                return
            }
            man.selectStreetLocation(location)
            startNextRouteSegment()
        }
    }

    /**
     * Runs after the horizontal WalkBehavior step started at the end of startNextRouteSegment.
     */
    private val onHorizontalWalkFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            val s = (e as Script.ScriptEvent).script
            s.onFinishSignal.remove(this)
            if (s.isCancelled) return
            val location = route.removeAt(0)
            location.release()
            if (route.size == 0) {
                finish(location)
                return
            }
            man.selectStreetLocation(location)
            startNextRouteSegment()
        }
    }

    private val onExitEntrance = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            val s = checkNotNull(e).script
            s.onFinishSignal.remove(this)
            if (s.isCancelled) return
            this@ManRouteScript.afterExitEntrance()
        }
    }

    /**
     * The man is selected at the gate before the empty check. A route that ends right after an
     * exit finishes with no enter script.
     */
    private fun afterExitEntrance() {
        val location = route.removeAt(0)
        location.release()
        man.selectStreetLocation(location)
        if (route.size == 0) {
            Log2.error("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            finish()
            return
        }
        startNextRouteSegment()
    }

    /**
     * If the final location gives an enter script, for example a gate, the man runs it and this
     * script does not finish here. Only a location without one calls finish().
     */
    internal fun finish(location: StreetLocation) {
        man.selectStreetLocation(location)
        val enterScript = location.createEnterScript(man)
        if (enterScript != null) {
            man.runScript(enterScript)
            return
        }
        finish()
    }

    /**
     * Branch order matters. Leaving a gate comes first, then entering a gate, then street and
     * avenue walks, then single-axis steps between neighbouring locations.
     */
    internal fun startNextRouteSegment() {
        // man must be selectd before this

        if (route.size == 0) {
            Log2.error("startNextPathSegment(), path is empty")
            return
        }

        // A detached street life throws only in debug builds. Otherwise it is logged and routing
        // goes on.
        if (!man.streetLife.isAttached) {
            val message = "StreetLife is not attached, man=$man, man.parent=${man.parent}"
            if (DebugFlags.isDebug) throw IllegalStateException(message)
            Log2.error(message)
        }

        val location = route[0]
        val here = man.streetLocation

        // in case of current location - anything indoor, exit is required to get to street
        if (here is GateLocation) {
            // The exit targets the next location's z. A gate without its own exit script falls
            // back to a plain vertical walk to that z.
            val exitScript = here.createExitScript(man, location.z)
                    ?: ManVerticalWalkScript(man).also {
                        it.targetZ = location.z
                        it.checkTargetOnTick = true
                    }
            exitScript.onFinishSignal.add(onExitEntrance)
            runSubScript(exitScript)
            return
        }

        // if current street location is not indoor and next location is indoor and busy, rebuild the path
        if (location is GateLocation) {
            // A busy gate drops every pending reservation. The route is replaced with one
            // randomised entrance on the same street, and routing restarts with it. Direction 1
            // maps to argument 1, and any other direction maps to 2.
            if (location.isBusy) {
                // clear the pending path
                for (l in route) {
                    l.release()
                }
                route.clear()
                // find a non busy location
                val street = location.road as Street;
                val location = man.streetLife.menController.randomiseStreetEntrance(street, if (man.direction == 1) 1 else 2)
                route.add(location)
                startNextRouteSegment()
                // start over
                return
            }
            // A free gate is entered at once through the man's own runScript, with no finish
            // listener here. A gate that returns no enter script makes checkNotNull throw.
            val enterScript = checkNotNull(location.createEnterScript(man))
            man.runScript(enterScript)
            return
        }

        // here both locations are on street/avenue, doorways are covered
        if (here != null && here.road is Street) {
            val street = here.road as Street
            var x: Float = location.x
            val locationRoad = location.road
            if (locationRoad is Avenue) {
                val avenue: Avenue = locationRoad
                // An avenue target without x takes its x from the avenue at the man's current z
                // and in the location's direction.
                if (x.isNaN()) {
                    x = avenue.getXForZ(man.worldZ, location.direction)
                }
            }
            // If x is still NaN, no street walk starts and the later checks run instead.
            if (!x.isNaN()) {
                val script = StreetWalkScript(man, street)
                // Anchors 1 and 2 are the same anchors that doStart treats as leaving street life.
                script.autoExit = location.anchor == 1 || location.anchor == 2
                script.targetAnchor = location.anchor
                script.targetX = x
                script.checkTargetOnTick = true
                script.onFinishSignal.add(onStreetWalkFinish)
                runSubScript(script)
                return
            }
        }
        if (here != null && here.road is Avenue) {
            val avenue = here.road as Avenue
            var z = location.z
            val locationRoad = location.road
            if (locationRoad is Street) {
                val street = locationRoad as Street
                if (z.isNaN()) {
                    // A street target without z is given a random z on that street.
                    z = street.randomiseZ()
                }
            }
            // Moving toward a larger z gives direction 3, otherwise 4. For example, worldZ 10 and
            // target 12 give direction 3. targetX is then read from the avenue at the target z for
            // that direction.
            man.direction = if (z > man.worldZ) 3 else 4
            val script = ManAvenueWalkScript(man, avenue)
            script.targetZ = z
            script.targetX = avenue.getXForZ(z, man.direction)
            script.checkTargetOnTick = true
            script.onFinishSignal.add(onAvenueWalkFinish)
            runSubScript(script)
            return
        }

        // connecting neighbor locations
        val worldZ = man.worldZ
        val locationWorldZ = location.z
        // Neighbouring locations differ on a single axis: z alone gives a vertical step, and x
        // alone gives a horizontal one.
        if (worldZ != locationWorldZ && !locationWorldZ.isNaN()) {
            val worldX = man.worldX
            val locationWorldX = location.x
            if (worldX != locationWorldX && !locationWorldX.isNaN()) {
                // Mismatches on both axes are logged, and no sub-script starts.
                Log2.error("both z and x do not match")
                return
            }
            val script = ManVerticalWalkScript(man)
            script.checkTargetOnTick = true
            checkNotNull(here)
            script.targetZ = if (location.z.isNaN()) here.z else location.z
            script.onFinishSignal.add(onVerticalWalkFinish)
            runSubScript(script)
            return
        }
        val worldX = man.worldX
        val locationWorldX = location.x
        if (worldX != locationWorldX && !locationWorldX.isNaN()) {
            val worldZ = man.worldZ
            val locationWorldZ = location.z
            if (worldZ != locationWorldZ && !locationWorldZ.isNaN()) {
                Log2.error("both z and x do not match")
                return
            }
            val script = WalkBehavior(man)
            script.checkTargetOnTick = true
            checkNotNull(here)
            script.targetX = if (location.x.isNaN()) here.x else location.x
            script.onFinishSignal.add(onHorizontalWalkFinish)
            runSubScript(script)
            return
        }

    }

    /**
     * The animation stops only while the man still exists. A cancelled script never triggers
     * exited().
     */
    override fun doFinish() {
        if (!man.isDisposed) {
            man.body.stopAnimation()
        }
        if (isCancelled) {
            return
        }
        // isExit was set in doStart from the last location's anchor.
        if (isExit) {
            man.exited()
        }
    }

    override fun doStart() {
        // On a day for which isNotableDate(2) holds, half of the routes attach and start a
        // ManHeartsController.
        if (man.landscapeView.context.day.isNotableDate(2) && RandomSource.random.nextDouble() < 0.5) {
            val controller = ManHeartsController(man)
            man.heartsController = controller
            controller.start()
        }
        // Every location is reserved up front. Each one is released as the listeners consume it,
        // or all at once when a busy gate clears the route.
        for (l in route) {
            l.reserve()
        }
        val last = route[route.size - 1]
        // This is read before the first location is removed, so a one-element route judges by that
        // element.
        isExit = last.anchor == 2 || last.anchor == 1
        if (startFromCurrentLocation) {
            startNextRouteSegment()
            return
        }
        // remove here
        val here = route.removeAt(0)
        here.release()
        if (man.streetLocation != here) {
            man.selectStreetLocation(here)
        }
        startNextRouteSegment()
    }

}
