/*
 * Reads a FlatBuffers node table that holds up to nine optional strings, one property sub-table
 * (spec), a vector of property tables (spec2) and a vector of child nodes. Because of the child
 * vector, nodes form a tree within one buffer. readRoot positions a reader on the root node. Every
 * sub-table accessor repositions an FbNode or FbProperty over the same buffer instead of building
 * new data.
 */
package app.rentatia

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FbNode : Table() {
    companion object {
        fun getRootAsNode(_bb: ByteBuffer): FbNode {
            return readRoot(_bb, FbNode())
        }

        // The root table offset is stored at the buffer's current position.
        fun readRoot(_bb: ByteBuffer, obj: FbNode): FbNode {
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // Like FbGroup.readRoot, this sets the whole buffer to little-endian order, a change
            // that other users of the buffer also see.
            return obj.initAt(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }
    }

    fun __init(offset: Int, _bb: ByteBuffer) {
        __reset(offset, _bb)
    }

    fun initAt(offset: Int, _bb: ByteBuffer): FbNode {
        __init(offset, _bb)
        return this
    }

    /**
     * Getters are not in slot order; the slot is (offset − 4) / 2, so key at offset 6 is slot 1
     * and id at offset 4 is slot 0.
     */
    val key: String?
        get() {
            val o = __offset(6)
            // __string takes an absolute position, so bb_pos is added to the table-relative
            // offset.
            return if (o == 0) null else __string(o + bb_pos)
        }

    val id: String?
        get() {
            val o = __offset(4)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val summary: String?
        get() {
            val o = __offset(26)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val source: String?
        get() {
            val o = __offset(18)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val type: String?
        get() {
            val o = __offset(10)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val unit: String?
        get() {
            val o = __offset(16)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val note: String?
        get() {
            val o = __offset(14)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val name: String?
        get() {
            val o = __offset(8)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val label: String?
        get() {
            val o = __offset(12)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val spec: FbProperty?
        get() = spec(FbProperty())

    fun spec(obj: FbProperty): FbProperty? {
        val o = __offset(22)
        // The field holds an offset to a separate FbProperty table, which __indirect follows. The
        // result is null when the node has no spec.
        return if (o != 0) obj.initAt(__indirect(o + bb_pos), bb) else null
    }

    val spec2Count: Int
        get() {
            val o = __offset(24)
            return if (o != 0) __vector_len(o) else 0
        }

    fun getSpec2(index: Int): FbProperty? {
        return getSpec2(FbProperty(), index)
    }

    fun getSpec2(obj: FbProperty, index: Int): FbProperty? {
        val o = __offset(24)
        // As in getNodes, slots are 4-byte offsets with no range check, so index must stay below
        // spec2Count.
        return if (o != 0) obj.initAt(__indirect(__vector(o) + index * 4), bb) else null
    }

    /**
     * A tree is walked by recursing through getNodes for each index below nodesCount. A node
     * without the field counts as a leaf with 0 children.
     */
    val nodesCount: Int
        get() {
            val o = __offset(20)
            return if (o != 0) __vector_len(o) else 0
        }

    fun getNodes(index: Int): FbNode? {
        return getNodes(FbNode(), index)
    }

    fun getNodes(obj: FbNode, index: Int): FbNode? {
        val o = __offset(20)
        return if (o != 0) obj.initAt(__indirect(__vector(o) + index * 4), bb) else null
    }
}
