/*
 * A sprite that shows one of several frames. While playing, each transform update advances
 * frameIndex by one and shows that index modulo the frame count.
 */
package rs.lib.mp.pixi

/**
 * subTextures must hold at least one frame; the first one is shown at the start.
 */
class MovieClip(val subTextures: Array<RenderTextureDrawer>): TextureSprite(subTextures[0]) {

    init {
        isUpdateEnabled = true
    }

    private val frameStep = 1

    private val loop = true

    private var playing = false

    override fun doUpdateTransform() {
        if (!playing) return
        val index = frameIndex + frameStep
        frameIndex = index
        if (!loop && index >= subTextures.size) {
            if (index > subTextures.size - 1) {
                gotoFrame(subTextures.size - 1)
            }
            return
        }
        val subTexture = subTextures[index % subTextures.size]
        setTexture(subTexture)
    }

    /**
     * Stops playback. frameIndex keeps the raw index, so gotoFrame(5) in a three-frame clip shows
     * frame 2, and frame reads back 2.
     */
    fun gotoFrame(index: Int) {
        playing = false
        frameIndex = index
        val subTexture = subTextures[index % subTextures.size]
        setTexture(subTexture)
    }

    fun getFrameCount() = subTextures.size

    /**
     * The frame shown; setting it stops playback there.
     */
    var frame: Int
        get() = frameIndex % subTextures.size
        set(value) = gotoFrame(value)

    val frames: Array<RenderTextureDrawer>
        get() = subTextures

    var frameIndex = 0
        private set

    fun stop() {
        playing = false
    }
}
