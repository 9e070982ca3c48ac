package textures

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RenderTextureDrawer

/**
 * A texture region cut in three along its orientation ("horizontal" or "vertical"): a start cap
 * and an end cap of the given lengths, and the middle between them.
 */
class ThreeSliceTextures(
    val fullTexture: RenderTextureDrawer,
    val orientation: String,
    val startCapLength: Float,
    val endCapLength: Float
) {
    val startCap: RenderTextureDrawer
    val middle: RenderTextureDrawer
    val endCap: RenderTextureDrawer

    init {
        val f = fullTexture.frame
        val horizontal = orientation == "horizontal"
        val length = if (horizontal) f.width else f.height
        fun slice(from: Float, to: Float): RenderTextureDrawer = RenderTextureDrawer(
            fullTexture.texture,
            if (horizontal) Rect2(f.left + from, f.top, to - from, f.height)
            else Rect2(f.left, f.top + from, f.width, to - from)
        )
        startCap = slice(0f, startCapLength)
        middle = slice(startCapLength, length - endCapLength)
        endCap = slice(length - endCapLength, length)
    }
}
