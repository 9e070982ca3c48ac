/*
 * Stand-in for the appdata server's files of the built-in ocean landscape (they can't be had): its
 * sprite tree "landscape/ocean/sprites" (placeholder art: a dark hull shape for every ship, the
 * iceberg and the animals, a yellow one for the ships' lights), the Titanic's sinking sound and
 * the waves' sound pack "water/ocean_sound_pack" (short silent clips). StandInServer serves them.
 */
package stubs.server

import com.google.flatbuffers.FlatBufferBuilder
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object StandInOcean {
    /** The ships the ocean sends across, by their symbol names. */
    private val SHIPS = (1..9).map { "Speedboat$it" } + (1..7).map { "Yacht$it" } +
        listOf("SailingShip1", "SailingShip2", "PirateShip1", "Boat1", "Boat2", "Boat3", "Tugboat1", "YellowSubmarine") +
        (1..8).map { "Carrier$it" } + listOf("ContainerShip1", "ContainerShip2", "ContainerShip3", "MotorVessel", "Iceberg",
        "Ferry1", "Ferry2", "WarShip1", "WarShip2", "WarShip3", "WarShip4", "Submarine1")
    private val ANIMALS = listOf("Dolphin", "KillerWhale", "WhaleTail", "WhaleProfile")

    /** The file at [path] of the appdata host, null for a file it doesn't have. */
    fun file(path: String): ByteArray? = when (path) {
        "/landscape/ocean/sprites_0.zip" -> zip(mapOf("sprites.png" to texture(), "sprites.bin" to tree()))
        "/landscape/ocean/titanic_sinking_0.ogg" -> silence()
        "/water/ocean_sound_pack_0.zip" -> zip((1..3).associate { "ocean$it.ogg" to silence() })
        else -> null
    }

    /** Two regions side by side: the hull (0..31) and the light (32..63). */
    internal fun texture(): ByteArray {
        val img = BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.color = Color(0x33, 0x3b, 0x48)
        g.fillRect(0, 0, 32, 16)
        g.color = Color(0xff, 0xd8, 0x40)
        g.fillRect(32, 4, 32, 8)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    private fun tree(): ByteArray {
        val b = FlatBufferBuilder(4096)
        val symbols = ArrayList<Int>()
        for (name in SHIPS) {
            symbols.add(node(b, name, null, registered = true, children = listOf(image(b, "body", HULL), image(b, "light", LIGHT))))
        }
        // The Titanic breaks in two: a front and a back, each with its hull and lights.
        val halves = listOf("front", "back").map { node(b, it, null, children = listOf(image(b, "body", HULL), image(b, "light", LIGHT))) }
        symbols.add(node(b, "Titanic", null, registered = true, children = halves))
        for (name in ANIMALS) {
            symbols.add(image(b, name, HULL, registered = true))
        }
        b.finish(node(b, "ocean", null, children = symbols))
        return b.sizedByteArray()
    }

    /** Left, top, width and height in the texture, then the pivot: the hull stands on the water line, the lights above it. */
    internal val HULL = intArrayOf(0, 0, 32, 16, 16, 16)
    private val LIGHT = intArrayOf(32, 4, 32, 8, 16, 22)

    /** An image, or with [frames] above 1 a clip of that many frames of the same region. */
    internal fun image(b: FlatBufferBuilder, name: String, r: IntArray, registered: Boolean = false, type: String = "image",
                       frames: Int = 1): Int {
        fun region(): Int {
            val s = r.take(4).map { b.createString(it.toString()) }
            b.startTable(7)
            for (i in 1..4) b.addOffset(i, s[i - 1], 0)
            return b.endTable()
        }
        val region = region()
        val regions = if (frames > 1) List(frames) { region() } else emptyList()
        return node(b, name, type, registered, region = region, pivot = r.drop(4), regions = regions)
    }

    internal fun node(b: FlatBufferBuilder, name: String, type: String?, registered: Boolean = false, region: Int = 0,
                     children: List<Int> = emptyList(), pivot: List<Int> = emptyList(), regions: List<Int> = emptyList()): Int {
        val nameOffset = b.createString(name)
        val typeOffset = if (type != null) b.createString(type) else 0
        val zero = b.createString("0")
        val pivotOffsets = pivot.map { b.createString(it.toString()) }
        val registeredOffset = if (registered) b.createString("true") else 0
        val childrenOffset = if (children.isEmpty()) 0 else b.createVectorOfTables(children.toIntArray())
        val regionsOffset = if (regions.isEmpty()) 0 else b.createVectorOfTables(regions.toIntArray())
        b.startTable(12)
        b.addOffset(0, nameOffset, 0)
        if (typeOffset != 0) b.addOffset(1, typeOffset, 0)
        b.addOffset(2, zero, 0)
        b.addOffset(3, zero, 0)
        pivotOffsets.forEachIndexed { i, offset -> b.addOffset(4 + i, offset, 0) }
        if (registeredOffset != 0) b.addOffset(8, registeredOffset, 0)
        if (region != 0) b.addOffset(9, region, 0)
        if (regionsOffset != 0) b.addOffset(10, regionsOffset, 0)
        if (childrenOffset != 0) b.addOffset(11, childrenOffset, 0)
        return b.endTable()
    }

    /** A tenth of a second of silence, as 16-bit mono WAV data. */
    private fun silence(): ByteArray {
        val rate = 22050
        val samples = rate / 10
        val out = ByteArrayOutputStream()
        fun int(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + samples * 2, 4)
        out.write("WAVEfmt ".toByteArray()); int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate * 2, 4); int(2, 2); int(16, 2)
        out.write("data".toByteArray()); int(samples * 2, 4)
        out.write(ByteArray(samples * 2))
        return out.toByteArray()
    }

    internal fun zip(files: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, bytes) in files) {
                z.putNextEntry(ZipEntry(name))
                z.write(bytes)
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
