package animals

import rs.lib.mp.spine.SpineObject

/** Skeletons hung on a slot of another skeleton, as the village walk controllers keep them by actor name. */
class SpineAttachments {
    /** Where one actor's skeleton hangs: the slot and attachment of the carrier, offset and scale; attachedSkeleton once found. */
    class SpineAttachmentDesc(
        val slotName: String,
        val attachmentName: String,
        val x: Float,
        val y: Float,
        val scaleX: Float,
        val scaleY: Float
    ) {
        var attachedSkeleton: SpineObject? = null
    }
}
