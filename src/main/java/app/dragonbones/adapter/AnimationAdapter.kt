/*
 * Backs Animation2 with an FbAnimation. Each property is read from the native object on every
 * access. Each indexed lookup wraps the native frame or timeline in a new adapter, or returns null
 * when the native lookup gives null.
 */
package app.dragonbones.adapter

import dragonBones.objects.fb.FbAnimation

class AnimationAdapter(private val nativeAnimation: FbAnimation) : Animation2(nativeAnimation) {
    override fun getFrame(index: Int): Frame? {
        val frame = nativeAnimation.frame(index)
        // A new FrameAdapter is built on every call, so repeated lookups of one index give
        // distinct objects.
        return if (frame != null) FrameAdapter(frame) else null
    }

    override fun getTimeline(index: Int): Timeline? {
        val timeline = nativeAnimation.timeline(index)
        return if (timeline != null) TimelineAdapter(timeline) else null
    }

    override val duration: Float
        get() = nativeAnimation.duration

    override val frameCount: Int
        get() = nativeAnimation.frameLength

    override val loop: Int
        get() = nativeAnimation.loop

    override val name: String?
        get() = nativeAnimation.name

    override val scale: Int
        get() = nativeAnimation.scale

    override val timelineCount: Int
        get() = nativeAnimation.timelineLength

}
