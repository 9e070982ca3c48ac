/*
 * Splits one texture region into nine drawers that all share its texture, each a sub-rectangle of
 * the region's frame cut along the inner rectangle's edges.
 */
package textures

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RenderTextureDrawer

/**
 * A texture region cut in nine around its inner rectangle (in the region's own coordinates):
 * four corners, four edges and the centre.
 */
class NineSliceTextures(val fullTexture: RenderTextureDrawer, val innerRect: Rect2) {
    val topLeft: RenderTextureDrawer
    val top: RenderTextureDrawer
    val topRight: RenderTextureDrawer
    val left: RenderTextureDrawer
    val middleCenter: RenderTextureDrawer
    val right: RenderTextureDrawer
    val bottomLeft: RenderTextureDrawer
    val bottom: RenderTextureDrawer
    val bottomRight: RenderTextureDrawer

    init {
        val frame = fullTexture.frame
        // Column edges: for a 30-wide frame with an inner rect at left 10, width 10, xs is 0, 10,
        // 20, 30, so column 1 spans 10 to 20.
        val xs = floatArrayOf(0f, innerRect.left, innerRect.left + innerRect.width, frame.width)
        val ys = floatArrayOf(0f, innerRect.top, innerRect.top + innerRect.height, frame.height)
        // Adds frame.left and frame.top because the cut lines are relative to the region, not to
        // the whole texture.
        fun slice(col: Int, row: Int): RenderTextureDrawer = RenderTextureDrawer(
            fullTexture.texture,
            Rect2(frame.left + xs[col], frame.top + ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row])
        )
        topLeft = slice(0, 0)
        top = slice(1, 0)
        topRight = slice(2, 0)
        left = slice(0, 1)
        middleCenter = slice(1, 1)
        right = slice(2, 1)
        bottomLeft = slice(0, 2)
        bottom = slice(1, 2)
        bottomRight = slice(2, 2)
    }
}
