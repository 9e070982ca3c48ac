/*
 * Stand-in for the appdata server's files of the other built-in landscapes (they can't be had):
 * each zipped sprite tree "landscape/<id>/<name>" (placeholder art: one dark shape for every symbol
 * that the landscape's parts take from the tree by name). StandInServer serves them.
 */
package stubs.server

import com.google.flatbuffers.FlatBufferBuilder

object StandInLandscapes {
    /** The symbols each landscape's trees hold, by landscape folder. */
    private val SYMBOLS = mapOf<String, List<String>>()

    private val ZIP = Regex("/landscape/(\\w+)/(\\w+)_\\d+\\.zip")

    /** The file at [path] of the appdata host, null for a file it doesn't have. */
    fun file(path: String): ByteArray? {
        val (id, name) = ZIP.matchEntire(path)?.destructured ?: return null
        val b = FlatBufferBuilder(4096)
        val symbols = SYMBOLS[id].orEmpty().map { StandInOcean.image(b, it, StandInOcean.HULL, registered = true) }
        b.finish(StandInOcean.node(b, name, null, children = symbols))
        return StandInOcean.zip(mapOf("$name.png" to StandInOcean.texture(), "$name.bin" to b.sizedByteArray()))
    }
}
