/*
 * Backs Slot with an FbSlot, passing name and parent through and wrapping a non-null native
 * display in a new DisplayAdapter on every read.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbSlot

class SlotAdapter(private val nativeSlot: FbSlot) : Slot(nativeSlot) {
    override val display: Display?
        get() {
            val display = nativeSlot.display
            return if (display != null) DisplayAdapter(display) else null
        }

    override val name: String?
        get() = nativeSlot.name

    override val parent: String?
        get() = nativeSlot.parent

}
