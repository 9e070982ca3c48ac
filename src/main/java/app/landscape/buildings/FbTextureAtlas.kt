/*
 * Reads a texture atlas's region list directly from the FlatBuffers bytes, making a new FbRegion
 * view on each getRegion call.
 */
package app.landscape.buildings

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * FlatBuffers root table of a texture atlas's "<name>.bin", beside its "<name>.png":
 * `table FbTextureAtlas { regions:[FbRegion]; } root_type FbTextureAtlas;`
 */
class FbTextureAtlas : Table() {
    fun init(i: Int, bb: ByteBuffer): FbTextureAtlas {
        __reset(i, bb)
        return this
    }

    val regionCount: Int
        get() {
            // Vtable slot 4 is the regions field; when the field is absent the atlas has zero
            // regions.
            val o = __offset(4)
            return if (o != 0) __vector_len(o) else 0
        }

    fun getRegion(index: Int): FbRegion {
        val o = __offset(4)
        return FbRegion().init(__indirect(__vector(o) + index * 4), bb)
    }

    companion object {
        fun getRootAsFbTextureAtlas(bb: ByteBuffer): FbTextureAtlas {
            bb.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The first four bytes at the buffer's position hold the root table's offset from that
            // position.
            return FbTextureAtlas().init(bb.getInt(bb.position()) + bb.position(), bb)
        }
    }
}
