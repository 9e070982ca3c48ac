/*
 * Pairs a texture with the rectangle to draw from it. Without a frame, width and height follow the
 * texture and writes to them are ignored. dispose releases the whole texture, which every drawer
 * made by TextureAtlas shares.
 */
package rs.lib.mp.pixi

class RenderTextureDrawer(val texture: MpTexture, val frame: Rect2) {

    constructor(texture: MpTexture) : this(texture, TextureBoundFrame(texture))

    fun getBaseTexture(): MpTexture = texture

    /**
     * Returns the frame itself, not a copy.
     */
    fun getRect(): Rect2 = frame

    /** The frame's size in the texture. */
    val textureSize: Rect2
        get() = frame

    val width: Float
        get() = frame.width

    val height: Float
        get() = frame.height

    val hasAlpha: Boolean
        get() = texture.hasAlpha

    val alphaData: ByteArray?
        get() = texture.alphaData

    fun dispose() {
        texture.dispose()
    }

    private class TextureBoundFrame(private val texture: MpTexture) : Rect2() {
        override var height: Float
            get() = texture.height.toFloat()
            set(value) {
            }

        override var width: Float
            get() = texture.width.toFloat()
            set(value) {
            }
    }

    /** The texture the frame is cut from, as the clip builders read it. */
    val source: MpTexture
        get() = texture
}
