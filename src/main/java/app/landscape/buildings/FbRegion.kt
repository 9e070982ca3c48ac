package app.landscape.buildings

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * FlatBuffers table of one atlas region, its numbers as text:
 * `table FbRegion { name:string; left:string; top:string; width:string; height:string;
 * pivotX:string; pivotY:string; }`
 */
class FbRegion : Table() {
    fun init(i: Int, bb: ByteBuffer): FbRegion {
        __reset(i, bb)
        return this
    }

    val name: String
        get() = field(0) ?: ""
    val left: String
        get() = field(1) ?: "0"
    val top: String
        get() = field(2) ?: "0"
    val width: String
        get() = field(3) ?: "0"
    val height: String
        get() = field(4) ?: "0"
    val pivotX: String?
        get() = field(5)
    val pivotY: String?
        get() = field(6)

    private fun field(index: Int): String? {
        val o = __offset(4 + index * 2)
        return if (o != 0) __string(o + bb_pos) else null
    }
}
