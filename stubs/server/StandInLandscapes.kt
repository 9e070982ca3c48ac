/*
 * Stand-in for the appdata server's files of the other built-in landscapes (they can't be had):
 * each zipped sprite tree "landscape/<id>/<name>" (placeholder art: one dark shape for every symbol
 * that the landscape's parts take from the tree by name). StandInServer serves them.
 */
package stubs.server

import com.google.flatbuffers.FlatBufferBuilder

object StandInLandscapes {
    /**
     * The objects each landscape's trees hold, by landscape folder, as paths: a path's last name is
     * a shape, the names before it are groups. The first names are symbols: a season book builds
     * its parts' objects from them. Parts make the groups they find missing themselves.
     */
    private val SYMBOLS = mapOf(
        "seaside" to listOf("sea_mc/steep1_mc", "sea_mc/steep2_mc", "sea_mc/steep3_mc", "sea_mc/beacon_mc/body_mc",
            "BeaconLight_Lamp", "BeaconLight_Ray"),
        "airport" to listOf("ground_mc", "terminal_mc/lights_mc", "windSock_mc/poleLight_mc", "Sock", "RunawayCar",
            "BeaconLight_Lamp", "BeaconLight_Ray"),
        "valley" to listOf("firs/treeSmall/trunk", "firs/treeMedium/trunk", "firs/treeBig/trunk", "SheepShape",
            "windMill/wheel", "windMill/house"),
        "village2" to listOf("life/ground", "life/house/body") + (1..4).map { "life/house/windows_night/w$it/glass" },
        "village" to listOf("fence_mc", "trees_mc/body_mc", "trees_mc/snow_mc", "house_mc/body_mc") + (1..6).map { "house_mc/lights_mc/window${it}_mc" },
    )

    /** The shapes that are animated clips (of one frame here). */
    private val CLIPS = setOf("Sock")

    private val ZIP = Regex("/landscape/(\\w+)/(\\w+)_\\d+\\.zip")

    /** The file at [path] of the appdata host, null for a file it doesn't have. */
    fun file(path: String): ByteArray? {
        val (id, name) = ZIP.matchEntire(path)?.destructured ?: return null
        val b = FlatBufferBuilder(4096)
        b.finish(StandInOcean.node(b, name, null, children = group(b, SYMBOLS[id].orEmpty().map { it.split("/") }, true)))
        return StandInOcean.zip(mapOf("$name.png" to StandInOcean.texture(), "$name.bin" to b.sizedByteArray()))
    }

    /** The nodes of [paths], grouped by their first names, in the order they first come. */
    private fun group(b: FlatBufferBuilder, paths: List<List<String>>, symbols: Boolean = false): List<Int> =
        paths.groupBy { it.first() }.map { (name, list) ->
            val rest = list.map { it.drop(1) }.filter { it.isNotEmpty() }
            if (rest.isEmpty()) StandInOcean.image(b, name, StandInOcean.HULL, symbols, if (name in CLIPS) "movieClip" else "image")
            else StandInOcean.node(b, name, null, symbols, children = group(b, rest))
        }
}
