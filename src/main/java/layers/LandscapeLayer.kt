package layers

import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiRenderable
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * Draws the attached landscape container once more at this layer's place: the container's rows
 * from clipY on, cut to the layer's size. The wallpaper shows the landscape's bottom under a
 * landscape shifted up this way.
 */
class LandscapeLayer : Box(), PixiRenderable {
    private var nest: LandscapeContainer? = null
    private var clipY = 0f
    private val matrix = Matrix2.create()
    private val clipRect = Rect2()
    private val point = PointF2()

    fun attach(nest: LandscapeContainer) {
        this.nest = nest
    }

    /**
     * The container's row (in its own coordinates) that shows at the layer's top.
     */
    fun setClipY(value: Float) {
        clipY = value
    }

    override fun render(renderer: MpPixiRenderer) {
        val nest = nest ?: return
        point.x = 0f
        point.y = 0f
        localToGlobal(point, point)
        val left = point.x
        val top = point.y
        point.x = 0f
        point.y = clipY
        nest.localToGlobal(point, point)
        // Moves the container down (or up) so that its row clipY lands on the layer's top.
        Matrix2.identity(matrix)
        matrix[5] = top - point.y
        clipRect.set(left, top, getWidth(), getHeight())
        renderer.viewMatrix = matrix
        renderer.renderConfig = clipRect
        renderer.renderObject(nest)
        renderer.viewMatrix = null
        renderer.renderConfig = null
    }
}
