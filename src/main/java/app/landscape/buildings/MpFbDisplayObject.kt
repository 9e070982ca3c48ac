package app.landscape.buildings

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * FlatBuffers node of a sprite tree, read by SpriteTree. A sprite tree ships as two assets with one
 * base path: "<path>.png", the texture (any PNG; placeholder art is one solid shape per region), and
 * "<path>.bin", this table as the root, its numbers as text like FbRegion's:
 * ```
 * table FbRegion { name:string; left:string; top:string; width:string; height:string;
 *     pivotX:string; pivotY:string; }
 * table FbDisplayObject {
 *     name:string;        // looked up by the landscape's code (requireDob, findDob, addChild2)
 *     type:string;        // "image", "movieClip", anything else (or none) is a container
 *     x:string; y:string; // required for "image" and "movieClip"; for a container both or neither
 *     pivotX:string; pivotY:string; rotation:string; alpha:string; // optional, "NaN" keeps default
 *     registered:string;  // "true": findDob(name) builds it (and its subtree); any value leaves it
 *                         // out of its parent's built tree
 *     region:FbRegion;    // an "image"'s texture rectangle in <path>.png (pixels)
 *     regions:[FbRegion]; // a "movieClip"'s frames (none: region is its one frame)
 *     children:[FbDisplayObject];
 * }
 * root_type FbDisplayObject;
 * ```
 * The root is a plain container whose descendants carry the names; addChild2 and addChildWithData
 * take the direct children of the node a createDobWithData object was built from. Write the file
 * with the FlatBuffers runtime's FlatBufferBuilder (e.g. from jshell with flatbuffers-java on the
 * class path): strings and sub-tables first, then startTable(12) with addOffset(field index, ...)
 * in the order above, and finish(root).
 */
class MpFbDisplayObject : Table() {
    fun init(i: Int, bb: ByteBuffer): MpFbDisplayObject {
        __reset(i, bb)
        return this
    }

    val name: String?
        get() = field(0)
    val type: String?
        get() = field(1)
    val x: String?
        get() = field(2)
    val y: String?
        get() = field(3)
    val pivotX: String?
        get() = field(4)
    val pivotY: String?
        get() = field(5)
    val rotation: String?
        get() = field(6)
    val alpha: String?
        get() = field(7)
    val registered: String?
        get() = field(8)

    val region: FbRegion?
        get() {
            val o = __offset(4 + 9 * 2)
            return if (o != 0) FbRegion().init(__indirect(o + bb_pos), bb) else null
        }

    val regionCount: Int
        get() = vectorLength(10)

    fun getRegion(index: Int): FbRegion {
        return FbRegion().init(__indirect(__vector(__offset(4 + 10 * 2)) + index * 4), bb)
    }

    val childCount: Int
        get() = vectorLength(11)

    fun getChild(index: Int): MpFbDisplayObject {
        return MpFbDisplayObject().init(__indirect(__vector(__offset(4 + 11 * 2)) + index * 4), bb)
    }

    private fun vectorLength(index: Int): Int {
        val o = __offset(4 + index * 2)
        return if (o != 0) __vector_len(o) else 0
    }

    private fun field(index: Int): String? {
        val o = __offset(4 + index * 2)
        return if (o != 0) __string(o + bb_pos) else null
    }

    companion object {
        fun getRootAsFbDisplayObject(bb: ByteBuffer): MpFbDisplayObject {
            bb.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            return MpFbDisplayObject().init(bb.getInt(bb.position()) + bb.position(), bb)
        }
    }
}

/**
 * Kept in a display object's data by SpriteTree: the node it was built from, whose children are
 * added later by name.
 */
class MpFbDisplayObjectHolder(val node: MpFbDisplayObject) {
    fun findNode(key: String): MpFbDisplayObject? {
        for (i in 0 until node.childCount) {
            val child = node.getChild(i)
            if (child.name == key) {
                return child
            }
        }
        return null
    }
}
