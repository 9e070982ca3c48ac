/*
 * Gives read access to a property table of four optional strings: key, type, name and value. It is
 * reached from FbNode through spec or getSpec2 rather than as a buffer root.
 */
package app.rentatia

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class FbProperty : Table() {
    companion object

    fun __init(offset: Int, _bb: ByteBuffer) {
        __reset(offset, _bb)
    }

    fun initAt(offset: Int, _bb: ByteBuffer): FbProperty {
        __init(offset, _bb)
        return this
    }

    val key: String?
        get() {
            val o = __offset(4)
            // An absent field, where __offset returns 0, yields null rather than an empty string.
            return if (o == 0) null else __string(o + bb_pos)
        }

    val type: String?
        get() {
            val o = __offset(6)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val name: String?
        get() {
            val o = __offset(8)
            return if (o == 0) null else __string(o + bb_pos)
        }

    val value: String?
        get() {
            val o = __offset(10)
            return if (o == 0) null else __string(o + bb_pos)
        }
}
