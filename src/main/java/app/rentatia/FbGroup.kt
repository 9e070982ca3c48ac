/*
 * Reads a FlatBuffers group table from a buffer. readRoot finds the root table, then itemCount and
 * getItem walk its vector of label tables. Each label comes back as an FbLabel view over the same
 * buffer.
 */
package app.rentatia

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FbGroup : Table() {
    companion object {
        fun getRootAsGroup(_bb: ByteBuffer): FbGroup {
            return readRoot(_bb, FbGroup())
        }

        // The root table offset is stored at the buffer's current position.
        fun readRoot(_bb: ByteBuffer, obj: FbGroup): FbGroup {
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The int at the position is an offset from that position, so position 0 holding 12
            // puts the root table at byte 12.
            return obj.initAt(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }
    }

    fun __init(offset: Int, _bb: ByteBuffer) {
        __reset(offset, _bb)
    }

    fun initAt(index: Int, _bb: ByteBuffer): FbGroup {
        __init(index, _bb)
        return this
    }

    val itemCount: Int
        get() {
            val o = __offset(10)
            return if (o != 0) __vector_len(o) else 0
        }

    fun getItem(index: Int): FbLabel? {
        return getItem(FbLabel(), index)
    }

    fun getItem(obj: FbLabel, index: Int): FbLabel? {
        val o = __offset(10)
        // Each slot is a 4-byte offset, so item 2 is read 8 bytes past the vector start. Keep
        // index below itemCount, since no range check happens here.
        return if (o != 0) obj.initAt(__indirect(__vector(o) + index * 4), bb) else null
    }
}
