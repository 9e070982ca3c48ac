/*
 * Exposes an FbTimeline through Timeline. Count, name, offset, position and scale are read from
 * the native object each time, and each non-null native frame is wrapped in a new FrameAdapter.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbTimeline

class TimelineAdapter(private val nativeTimeline: FbTimeline) : Timeline(nativeTimeline) {
    override fun getFrame(index: Int): Frame? {
        val frame = nativeTimeline.frame(index)
        return if (frame != null) FrameAdapter(frame) else null
    }

    override val frameCount: Int
        get() = nativeTimeline.frameLength

    override val name: String?
        get() = nativeTimeline.name

    override val offset: Float
        get() = nativeTimeline.offset

    /**
     * positionX and positionY map to the native px and py fields.
     */
    override val positionX: Float
        get() = nativeTimeline.px

    override val positionY: Float
        get() = nativeTimeline.py

    override val scale: Float
        get() = nativeTimeline.scale
}
