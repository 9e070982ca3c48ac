/*
 * Backs Skin with an FbSkin; slot lookups wrap each non-null native slot in a new SlotAdapter, and
 * other values pass straight through.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbSkin

class SkinAdapter(private val nativeSkin: FbSkin) : Skin(nativeSkin) {
    override fun getSlot(index: Int): Slot? {
        val slot = nativeSkin.slot(index)
        return if (slot != null) SlotAdapter(slot) else null
    }

    override val name: String?
        get() = nativeSkin.name

    override val slotCount: Int
        get() = nativeSkin.slotLength

}
