/*
 * Stand-in for the skeletal animation runtime's data tables (DragonBones, no served package offers it):
 * FlatBuffers readers over the real FlatBuffers runtime for an armature's "<name>.bin", with only the
 * fields that app.dragonbones.adapter reads. Schema (field indexes in order):
 *   table FbArmature { name:string; frameRate:int; armature:[FbArmatureItem]; } root_type FbArmature;
 *   table FbArmatureItem { name:string; bone:[FbBone]; skin:FbSkin; animation:[FbAnimation]; }
 *   table FbBone { name:string; parent:string; length:int; inheritRotation:bool; inheritScale:bool;
 *       transform:FbTransform; }
 *   table FbTransform { x:float; y:float; skX:float; skY:float; scX:float; scY:float; px:string; py:string; }
 *   table FbSkin { name:string; slot:[FbSlot]; }
 *   table FbSlot { name:string; parent:string; display:FbDisplay; }   // parent: the bone's name
 *   table FbDisplay { name:string; type:string; transform:FbTransform; } // name: a sprite tree node
 *   table FbAnimation { name:string; duration:float; loop:int; scale:int; frame:[FbFrame];
 *       timeline:[FbTimeline]; }                                      // duration in frames
 *   table FbTimeline { name:string; offset:float; px:float; py:float; scale:float; frame:[FbFrame]; }
 *   table FbFrame { action:string; displayIndex:int; duration:string; event:string; hide:bool;
 *       scXOffset:float; scYOffset:float; transform:FbTransform; }
 */
package dragonBones.objects.fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class FbTable : Table() {
    protected fun fieldOffset(index: Int): Int = __offset(4 + index * 2)

    protected fun string(index: Int): String? {
        val o = fieldOffset(index)
        return if (o != 0) __string(o + bb_pos) else null
    }

    protected fun int(index: Int, default: Int = 0): Int {
        val o = fieldOffset(index)
        return if (o != 0) bb.getInt(o + bb_pos) else default
    }

    protected fun float(index: Int, default: Float = 0f): Float {
        val o = fieldOffset(index)
        return if (o != 0) bb.getFloat(o + bb_pos) else default
    }

    protected fun bool(index: Int): Boolean {
        val o = fieldOffset(index)
        return o != 0 && bb.get(o + bb_pos).toInt() != 0
    }

    protected fun length(index: Int): Int {
        val o = fieldOffset(index)
        return if (o != 0) __vector_len(o) else 0
    }

    protected fun <T : FbTable> table(index: Int, t: T): T? {
        val o = fieldOffset(index)
        return if (o != 0) t.also { it.reset(__indirect(o + bb_pos), bb) } else null
    }

    protected fun <T : FbTable> element(index: Int, i: Int, t: T): T? {
        if (i < 0 || i >= length(index)) return null
        return t.also { it.reset(__indirect(__vector(fieldOffset(index)) + i * 4), bb) }
    }

    internal fun reset(i: Int, bb: ByteBuffer) {
        __reset(i, bb)
    }
}

class FbArmature : FbTable() {
    val name: String? get() = string(0)
    val frameRate: Int get() = int(1, 24)
    val armatureLength: Int get() = length(2)
    fun armature(i: Int): FbArmatureItem? = element(2, i, FbArmatureItem())

    companion object {
        fun getRootAsFbArmature(bb: ByteBuffer): FbArmature {
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return FbArmature().also { it.reset(bb.getInt(bb.position()) + bb.position(), bb) }
        }
    }
}

class FbArmatureItem : FbTable() {
    val name: String? get() = string(0)
    val boneLength: Int get() = length(1)
    fun bone(i: Int): FbBone? = element(1, i, FbBone())
    val skin: FbSkin? get() = table(2, FbSkin())
    val animationLength: Int get() = length(3)
    fun animation(i: Int): FbAnimation? = element(3, i, FbAnimation())
}

class FbBone : FbTable() {
    val name: String? get() = string(0)
    val parent: String? get() = string(1)
    val length: Int get() = int(2)
    val inheritRotation: Boolean get() = bool(3)
    val inheritScale: Boolean get() = bool(4)
    val transform: FbTransform? get() = table(5, FbTransform())
}

class FbTransform : FbTable() {
    val x: Float get() = float(0)
    val y: Float get() = float(1)
    val skX: Float get() = float(2)
    val skY: Float get() = float(3)
    val scX: Float get() = float(4, 1f)
    val scY: Float get() = float(5, 1f)
    val px: String? get() = string(6)
    val py: String? get() = string(7)
}

class FbSkin : FbTable() {
    val name: String? get() = string(0)
    val slotLength: Int get() = length(1)
    fun slot(i: Int): FbSlot? = element(1, i, FbSlot())
}

class FbSlot : FbTable() {
    val name: String? get() = string(0)
    val parent: String? get() = string(1)
    val display: FbDisplay? get() = table(2, FbDisplay())
}

class FbDisplay : FbTable() {
    val name: String? get() = string(0)
    val type: String? get() = string(1)
    val transform: FbTransform? get() = table(2, FbTransform())
}

class FbAnimation : FbTable() {
    val name: String? get() = string(0)
    val duration: Float get() = float(1)
    val loop: Int get() = int(2)
    val scale: Int get() = int(3, 1)
    val frameLength: Int get() = length(4)
    fun frame(i: Int): FbFrame? = element(4, i, FbFrame())
    val timelineLength: Int get() = length(5)
    fun timeline(i: Int): FbTimeline? = element(5, i, FbTimeline())
}

class FbTimeline : FbTable() {
    val name: String? get() = string(0)
    val offset: Float get() = float(1)
    val px: Float get() = float(2)
    val py: Float get() = float(3)
    val scale: Float get() = float(4, 1f)
    val frameLength: Int get() = length(5)
    fun frame(i: Int): FbFrame? = element(5, i, FbFrame())
}

class FbFrame : FbTable() {
    val action: String? get() = string(0)
    val displayIndex: Int get() = int(1)
    val duration: String? get() = string(2)
    val event: String? get() = string(3)
    val hide: Boolean get() = bool(4)
    val scXOffset: Float get() = float(5)
    val scYOffset: Float get() = float(6)
    val transform: FbTransform? get() = table(7, FbTransform())
}
