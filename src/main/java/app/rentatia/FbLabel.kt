/*
 * Gives read access to a label table of seven optional strings in a FlatBuffers buffer. It has no
 * root reader, so it is positioned through initAt, as FbGroup.getItem does.
 */
package app.rentatia

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class FbLabel : Table() {
    companion object

    fun __init(offset: Int, _bb: ByteBuffer) {
        __reset(offset, _bb)
    }

    /**
     * A reused instance is repositioned in place and returned, so callers can recycle one object
     * across many labels.
     */
    fun initAt(offset: Int, _bb: ByteBuffer): FbLabel {
        __init(offset, _bb)
        return this
    }

    val locale: String?
        get() {
            // __offset returns 0 when the field is absent from the vtable, which yields null.
            // Vtable offsets 4 to 16 select field slots 0 to 6.
            val o = __offset(4)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val code: String?
        get() {
            val o = __offset(6)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val name: String?
        get() {
            val o = __offset(8)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val subtitle: String?
        get() {
            val o = __offset(10)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val title: String?
        get() {
            val o = __offset(12)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val caption: String?
        get() {
            val o = __offset(14)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val description: String?
        get() {
            val o = __offset(16)
            return if (o == 0) null else __string(o + bb_pos)
        }
}
