/*
 * Plans a walking route between two locations over streets, which run along x, and avenues, which
 * run along z, joined by intersections. buildRoute turns gate endpoints into plain street
 * locations and calls buildStreetRoute. That either links two points on the same road directly or
 * runs a generation-by-generation search: visitRoad queues child path nodes into currentLeafNodes
 * and collects nodes that reach the target road into winnerNodes. A randomly chosen winner is then
 * traced back through its parents into the route, with a direction set at each turn. The search
 * state lives in fields that each call resets.
 */
package yo.lib.gl.town.man

import app.common.Log2
import random.RandomSource
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.street.StreetPathNode
import kotlin.math.abs

class ManStreetRouter(private val map: StreetLife) {
    /**
     * Output list for the current call, assigned by buildRoute before buildStreetRoute runs; it
     * may be the caller's own list, filled in place.
     */
    private lateinit var route: ArrayList<StreetLocation>
    /**
     * Nodes that reached the target road within MAX_DISTANCE_OVERHEAD of bestDistance as it stood
     * when they arrived; bestDistance only ever shrinks during one search.
     */
    private val winnerNodes = ArrayList<StreetPathNode>()
    private lateinit var target: StreetLocation
    private var bestDistance = 0f
    /**
     * Search frontier: visitRoad appends children here and the loop below drains it one generation
     * at a time.
     */
    private val currentLeafNodes = ArrayList<StreetPathNode>()

    private fun buildStreetRoute(location: StreetLocation, target: StreetLocation) {
        // Same road: the route is just start and target, with the start facing the target. 1 and 2
        // are street (x) directions, 2 toward larger x; 3 and 4 are avenue (z) directions, 3
        // toward larger z.
        if (location.road === target.road) {
            route.add(location)
            if (location.road is Street) {
                location.direction = if (target.x > location.x) 2 else 1
            }
            if (location.road is Avenue) {
                location.direction = if (target.z < location.z) 4 else 3
            }
            route.add(target)
            return
        }

        this.target = target
        winnerNodes.clear()
        bestDistance = Float.MAX_VALUE

        currentLeafNodes.clear()
        // The root has no parent and distance zero, and its position is its coordinate along its
        // own road. A start on any other road type queues nothing, so no winners are found and
        // nothing is added.
        var leaf = StreetPathNode(null)
        leaf.road = location.road
        if (location.road is Street) {
            leaf.position = location.x
            visitRoad(leaf)
        } else if (location.road is Avenue) {
            leaf.position = location.z
            visitRoad(leaf)
        }

        var i = 100
        var i2 = 100
        // Each pass visits only the leaves present when it began, because l is read first and
        // visitRoad appends to the end; passes are capped at 100.
        while (currentLeafNodes.size != 0) {
            val l = currentLeafNodes.size
            for (i1 in 0 until l) {
                leaf = currentLeafNodes.removeAt(0)
                visitRoad(leaf)
            }
            i--
            if (i == 0) {
                Log2.warning("ManStreetRouter.buildStreetRoute(), too many loops")
                break
            }
        }

        // find way back to the start location
        if (winnerNodes.size == 0) {
            return
        }
        // Picks a random winner rather than the shortest, so repeated calls can return different
        // routes within the overhead.
        val index = (RandomSource.random.nextFloat() * winnerNodes.size).toInt()
        var node: StreetPathNode? = winnerNodes[index]
        var node2: StreetPathNode? = null
        var parentLocation: StreetLocation? = null
        var nodeLocation: StreetLocation
        // Walks from the winner up to the root, inserting each location at the front, so the route
        // ends in start-to-target order; node2 is the node handled just before, the next road
        // along the route.
        while (node != null) {
            nodeLocation = createLocationFromPathNode(node)
            if (node2 != null) {
                if (node2.road is Street && node.road is Avenue) {
                    // Avenue nodes hold the z where they were entered, so the heading is 3 when
                    // that z is below the crossing street's z2.
                    nodeLocation.direction = if (node.position < (node2.road as Street).z2) 3 else 4
                } else if (node2.road is Avenue && node.road is Street) {
                    // Example: a street entered at x 10 turning onto an avenue at x1 30 gets 2; if
                    // that avenue is the target road, with target z 70 and street z2 50, the
                    // avenue location gets 3.
                    nodeLocation.direction = if (node.position < (node2.road as Avenue).x1) 2 else 1
                    val tz = (node.road as Street).z2
                    if (node2.road === target.road) {
                        checkNotNull(parentLocation).direction = if (target.z > tz) 3 else 4
                    }
                }
            }
            route.add(0, nodeLocation)
            node2 = node
            node = node.parent
            parentLocation = nodeLocation
            i2--
            if (i2 == 0) {
                Log2.warning("too many cycles")
                break
            }
        }

        // The root location carries only a road; its direction moves onto the real start location,
        // which takes its place.
        location.direction = route.removeAt(0).direction
        route.add(0, location)
        route.add(target)
    }

    private fun createLocationFromPathNode(node: StreetPathNode): StreetLocation {
        val location = StreetLocation()
        location.road = node.road
        return location
    }

    /**
     * Expands one node. On the target road it adds the remaining distance and records a winner.
     * Otherwise it queues one child per crossing road not already among its ancestors, adding the
     * travel along the current road. Avenue expansion skips CarStreet streets. A child over
     * bestDistance plus MAX_DISTANCE_OVERHEAD ends this leaf's expansion, so its later
     * intersections are not queued.
     */
    private fun visitRoad(leaf: StreetPathNode) {
        val isStreet = leaf.road is Street
        var intersection: Intersection
        if (isStreet) {
            val street = leaf.road as Street
            if (target.road != null && target.road === street) {
                leaf.distance += abs(leaf.position - target.resolvePosition())
                if (leaf.distance > bestDistance + MAX_DISTANCE_OVERHEAD) {
                    return
                }
                winnerNodes.add(leaf)
                if (leaf.distance < bestDistance) {
                    bestDistance = leaf.distance
                }
                return
            }
            val position = leaf.position
            var i = 0
            val n = street.intersections.size
            while (i < n) {
                intersection = street.intersections[i] as Intersection
                val avenue = map.avenues[intersection.avenueIndex] as Avenue
                if (!haveRoadUpTree(leaf.parent, avenue)) {
                    val avenuePosition = avenue.getXForZ(street.z2)
                    val avenueLeaf = StreetPathNode(leaf)
                    avenueLeaf.road = avenue
                    // The avenue child starts at the street's z2, where the two roads cross, and
                    // its distance gains the x travel along the street.
                    avenueLeaf.distance = leaf.distance + abs(avenuePosition - position)
                    avenueLeaf.position = street.z2
                    if (avenueLeaf.distance > bestDistance + MAX_DISTANCE_OVERHEAD) {
                        return
                    }
                    currentLeafNodes.add(avenueLeaf)
                }
                i++
            }
        } else if (leaf.road is Avenue) {
            val avenue = leaf.road as Avenue
            if (target.road != null && target.road === avenue) {
                leaf.distance += abs(leaf.position - target.resolvePosition())
                if (leaf.distance > bestDistance + MAX_DISTANCE_OVERHEAD) {
                    return
                }
                if (leaf.distance < bestDistance) {
                    bestDistance = leaf.distance
                }
                winnerNodes.add(leaf)
                return
            }
            val position = leaf.position
            var i = 0
            val n = avenue.intersections.size
            while (i < n) {
                intersection = avenue.intersections[i] as Intersection
                val street = map.streets[intersection.streetIndex] as Street
                if (street !is CarStreet) {
                    if (!haveRoadUpTree(leaf.parent, street)) {
                        val streetPosition = street.z2
                        val streetLeaf = StreetPathNode(leaf)
                        streetLeaf.road = street
                        // The street child starts at avenue.x1, and its distance gains the z
                        // travel along the avenue.
                        streetLeaf.distance = leaf.distance + abs(streetPosition - position)
                        streetLeaf.position = avenue.x1
                        if (streetLeaf.distance > bestDistance + MAX_DISTANCE_OVERHEAD) {
                            return
                        }
                        currentLeafNodes.add(streetLeaf)
                    }
                }
                i++
            }
        }
    }

    @JvmOverloads
    fun buildRoute(start: StreetLocation, finish: StreetLocation, route: ArrayList<StreetLocation>? = null): ArrayList<StreetLocation> {
        this.route = route ?: ArrayList()
        this.route.clear()
        var startLocation = start
        var finishLocation = finish
        // Gate endpoints become plain street locations for the search and are then put back as the
        // route's first and last entries; the start gets a randomised z on its street.
        if (start is GateLocation) {
            startLocation = StreetLocation()
            val street = start.road as Street
            startLocation.road = street
            startLocation.x = start.x
            startLocation.z = street.randomiseZ()
        }

        if (finish is GateLocation) {
            finishLocation = StreetLocation()
            finishLocation.road = finish.road as Street
            finishLocation.x = finish.x
        }

        buildStreetRoute(startLocation, finishLocation)

        if (start !== startLocation) {
            this.route.add(0, start)
        }

        if (finish !== finishLocation) {
            this.route.add(finish)
        }

        return this.route
    }

    companion object {

        /**
         * Slack in distance units: paths up to this much longer than the best so far still count
         * as winners and are still expanded.
         */
        private const val MAX_DISTANCE_OVERHEAD = 15f

        /**
         * Reports whether the road is on this node or any ancestor, which stops a path from
         * returning to a road it already used; capped at 100 steps.
         */
        private fun haveRoadUpTree(node: StreetPathNode?, road: Road): Boolean {
            var cnode = node
            var i = 100
            while (cnode != null) {
                if (cnode.road === road) {
                    return true
                }
                cnode = cnode.parent
                i--
                if (i == 0) {
                    Log2.warning("too many cycles")
                    break
                }
            }

            return false
        }
    }

}
