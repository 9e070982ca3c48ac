/*
 * Turns a scroll speed, a texture size and a viewport into a wrapping texture offset for one cloud
 * layer. Each setter stores its value and calls update. update derives a time step per axis and
 * rebases the stored offset so the layer does not jump. advance then maps a timestamp to wrapped
 * offsets in uvOffsets.
 */
package app.clouds

import app.common.App
import app.common.DebugFlags
import app.util.FloatMath
import kotlin.math.floor
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.PointF2

class UvScroller {

    private var textureSize: Point2? = null
    private var viewportWidth = 0
    private var viewportHeight = 0

    private val speed = PointF2(0f, 0f)
    private var velocity = PointF2(0f, 0f)
    private var uvStepX = 0f
    private var uvStepY = 0f
    private var offsetX = 0.0
    private var offsetY = 0.0

    val uvOffsets = FloatArray(4)

    fun setSpeed(x: Float, y: Float) {
        if (FloatMath.floatsEqual(speed.x, x) && FloatMath.floatsEqual(speed.y, y)) {
            return
        }

        speed.x = x
        speed.y = y
        update()
    }

    fun setViewport(width: Int, height: Int) {
        if (viewportWidth == width && viewportHeight == height) {
            return
        }

        viewportWidth = width
        viewportHeight = height
        update()
    }

    fun setTextureSize(width: Int, height: Int) {
        val size = textureSize
        // The first call only stores the size and skips update, since there is no earlier state to
        // rebase; later calls recompute.
        if (size == null) {
            textureSize = Point2(width.toFloat(), height.toFloat())
            return
        }

        size.x = width.toFloat()
        size.y = height.toFloat()
        update()
    }

    private fun update() {
        val size = textureSize ?: return
        val speedX = speed.x
        val speedY = speed.y
        val verticalScroll = viewportWidth >= viewportHeight
        val textureDimension = (if (verticalScroll) size.y else size.x).toInt()
        val animationDimension = (if (verticalScroll) size.x else size.y).toInt()

        // Gives milliseconds per full texture wrap. For example, a 512 px dimension at speed 7.5
        // takes about 68267 ms. A zero speed means no motion on that axis.
        uvStepX = if (speedX == 0f) 0f else textureDimension / speedX * 1000f
        uvStepY = if (speedY == 0f) 0f else animationDimension / speedY * 1000f

        val now = (App.timeMillis() / DebugFlags.timeScale).toLong()

        // Rebase the offsets so the current position stays put when the step changes
        val currentOffsetX =
            offsetX + if (velocity.x == 0f) 0.0 else now.toDouble() / velocity.x
        val currentOffsetY =
            offsetY + if (velocity.y == 0f) 0.0 else now.toDouble() / velocity.y

        // The old step gives the current position. Subtracting now over the new step makes
        // advance(now) return that same position.
        offsetX = currentOffsetX -
            if (uvStepX == 0f) 0.0 else now.toDouble() / uvStepX
        offsetY = currentOffsetY -
            if (uvStepY == 0f) 0.0 else now.toDouble() / uvStepY

        velocity = PointF2(uvStepX, uvStepY)
        advance(now)
    }

    fun advance(now: Long) {
        val verticalScroll = viewportWidth >= viewportHeight
        val scrolledX =
            offsetX + if (velocity.x == 0f) 0.0 else now.toDouble() / velocity.x
        val scrolledY =
            offsetY + if (velocity.y == 0f) 0.0 else now.toDouble() / velocity.y
        // Keeps only the fractional part, so both values lie in [0,1) before negation.
        val wrappedX = (scrolledX - floor(scrolledX)).toFloat()
        val wrappedY = (scrolledY - floor(scrolledY)).toFloat()

        // When width >= height, the X and Y results swap places in uvOffsets. Only the first two
        // entries are ever written.
        if (verticalScroll) {
            uvOffsets[0] = -wrappedY
            uvOffsets[1] = -wrappedX
        } else {
            uvOffsets[0] = -wrappedX
            uvOffsets[1] = wrappedY
        }
    }
}
