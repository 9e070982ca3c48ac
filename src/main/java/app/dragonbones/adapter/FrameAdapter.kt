/*
 * Backs Frame with an FbFrame, forwarding each property to the native frame on every read; the
 * transform is wrapped in a new TransformAdapter when present.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbFrame

class FrameAdapter(private val nativeFrame: FbFrame) : Frame(nativeFrame) {
    override val transform: Transform?
        get() {
            val transform = nativeFrame.transform
            return if (transform != null) TransformAdapter(transform) else null
        }

    override val action: String?
        get() = nativeFrame.action

    override val displayIndex: Int
        get() = nativeFrame.displayIndex

    /**
     * Duration is passed on as the native nullable string, without conversion.
     */
    override val duration: String?
        get() = nativeFrame.duration

    override val event: String?
        get() = nativeFrame.event

    override val hide: Boolean
        get() = nativeFrame.hide

    override val scXOffset: Float
        get() = nativeFrame.scXOffset

    override val scYOffset: Float
        get() = nativeFrame.scYOffset

}
