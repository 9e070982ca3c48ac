package rs.lib.mp.pixi

class RenderTextureDrawer(val texture: MpTexture, val frame: Rect2) {

    constructor(texture: MpTexture) : this(texture, TextureBoundFrame(texture))

    /**
     * Size follows the texture's current width and height. The setters do nothing, so the frame
     * cannot be resized.
     */
    private class TextureBoundFrame(private val texture: MpTexture) : Rect2() {
        override fun setHeight(value: Float) {
        }

        override fun getHeight(): Float {
            return texture.height.toFloat()
        }

        override fun setWidth(value: Float) {
        }

        override fun getWidth(): Float {
            return texture.width.toFloat()
        }
    }
}
