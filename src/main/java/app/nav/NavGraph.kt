package app.nav

import app.common.Log2
import app.gl.Vector2

class NavGraph {
    /**
     * The position is readable three ways. The JvmName on the property getter keeps it from
     * clashing on the JVM with the explicit getPosition() below.
     */
    inner class Node(@get:JvmName("positionValue") val position: Vector2) {
        fun getPosition() = position

        fun position() = position

        /** A copy of the node's position, free to change. */
        fun copy(): Vector2 = position.copy()

        val value: Vector2
            get() = position
    }

    /**
     * The stored direction does not limit travel: findPath follows each edge from either end, so
     * edges act as undirected links.
     */
    inner class Edge(private val from: Int, private val to: Int, private val cost: Int) {
        fun getFrom() = from
        fun getTo() = to
    }

    private val nodes = mutableMapOf<Int, Node>()
    private val edges = mutableListOf<Edge>()

    /**
     * Self-loops and edges to unknown ids are logged and dropped. A repeated pair is not checked,
     * so it adds a second Edge.
     */
    fun addEdge(from: Int, to: Int, cost: Int = 0) {
        if (from == to || !nodes.containsKey(from) || !nodes.containsKey(to))
            return Log2.error("NavGraph.addEdge($from,$to) failed")

        edges.add(Edge(from, to, cost))
    }

    fun addNode(id: Int, pos: Vector2) {
        // Reusing an id replaces that node, and existing edges then point at the new position.
        nodes[id] = Node(pos)
    }

    /**
     * Scans every node by squared distance, which orders the same as true distance. The strict <
     * keeps the first-iterated node on ties. An empty graph returns Int.MAX_VALUE.
     */
    fun nearestNode(pos: Vector2): Int {
        var nearestTower = Int.MAX_VALUE
        var nearestDist = Float.POSITIVE_INFINITY

        for (t in nodes) {
            val dist = (t.value.getPosition().minus(pos)).lengthSquared()
            if (dist < nearestDist) {
                nearestDist = dist
                nearestTower = t.key
            }
        }

        return nearestTower
    }

    // At the moment, the cost param does nothing
    fun findPath(from: Int, to: Int): List<Int> {
        if (from == to || !nodes.containsKey(from) || !nodes.containsKey(to))
            return Log2.error("NavGraph.findPath($from,$to) failed").let { emptyList() }

        // prev maps each reached id to its predecessor, with -1 marking the start. toVisit holds
        // reached but unsettled ids, and every one already has a dists entry.
        val dists = mutableMapOf(from to 0f)
        val prev = mutableMapOf(from to -1)
        val visited = mutableSetOf(from)
        val toVisit = visited.toMutableSet()

        while(toVisit.isNotEmpty()) {
            val c = toVisit.fold(Pair(Float.POSITIVE_INFINITY, -1)) {
                a, b ->
                    if (dists[b]!! < a.first)
                        Pair(dists[b]!!, b)
                    else
                        a
            }.second

            if (c == -1) break

            val cNode = nodes[c] ?: break

            toVisit.remove(c)
            visited.add(c)

            // Gathers unvisited ends of edges touching c in either direction. Each is weighted by
            // the straight-line distance between the two node positions.
            val neighbours = mutableMapOf<Int, Float>()
            edges.forEach{
                when {
                    it.getFrom() == c && !visited.contains(it.getTo()) ->
                        neighbours[it.getTo()] = cNode.getPosition().minus(nodes[it.getTo()]!!.getPosition()).length()
                    it.getTo() == c && !visited.contains(it.getFrom()) ->
                        neighbours[it.getFrom()] = cNode.getPosition().minus(nodes[it.getFrom()]!!.getPosition()).length()
                }
            }

            neighbours.forEach {
                val d = dists[c]!! + it.value
                if (!dists.containsKey(it.key) || dists[it.key]!! > d) {
                    dists[it.key] = d
                    prev[it.key] = c
                }

                // Ids are queued even when not improved, and the set drops repeats.
                toVisit.add(it.key)
            }
        }

        val path = mutableListOf<Int>()

        // Example: prev {1:-1, 2:1, 3:2} with to=3 gives [3,2,1], returned as [1,2,3]. An
        // unreached target yields just [to], so the size check returns empty.
        var pathElem : Int? = to

        while (pathElem != -1 && pathElem != null) {
            path.add(pathElem)
            pathElem = prev[pathElem]
        }

        if (path.size < 2) return emptyList()

        return path.reversed()
    }

    fun findPathFromPosition(pos: Vector2, to: Int): List<Int> {
        // Needs at least two nodes and a nearest node other than the target
        if (nodes.size <= 1) return emptyList()
        val r: Int = nearestNode(pos)
        if (r == Int.MAX_VALUE || r == to) return emptyList()
        return findPath(r, to)
    }

    /**
     * Throws IllegalStateException for an unknown id.
     */
    fun getNode(i: Int) = checkNotNull(nodes[i])
    fun getNodeEntries() = nodes.entries
    fun getEdge(i: Int) = edges[i]
    fun getEdgeCount() = edges.size

    fun getPoint(id: Int) = getNode(id)

    fun findNearestPointId(pos: Vector2): Int = nearestNode(pos)
}
