/*
 * Turns a beacon angle and ray sizes into the four vertices of the ray sprite. Each setter stores
 * its value and calls update, which projects the ray with getVertexPositions, adds XOFF and YOFF
 * and multiplies by vectorScale. vectorScale has no setter logic, so a change shows only after the
 * next setter call.
 */
package yo.lib.gl.effects.beaconLight

import rs.lib.mp.pixi.TextureSprite
import yo.lib.gl.effects.beaconLight.BeaconRayKt.XOFF
import yo.lib.gl.effects.beaconLight.BeaconRayKt.YOFF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.PI

class BeaconRay(private val image: TextureSprite) {
    private var angle = 0f
    private var rayFarHeight = 70f
    private var rayLength = 400f
    private var rayNearHeight = 5f
    var vectorScale = 1f

    private fun update() {
        val vp = getVertexPositions(angle, rayLength, rayNearHeight, rayFarHeight)
        // Hides the ray when its projected far end lies within 2 units of the origin, as it does
        // when the ray points straight ahead.
        image.setVisible(abs(vp[0]) > 2)
        // The quad spans x from 0 to the projected far x, and y between the far bottom and top
        // values vp[3] and vp[4].
        image.setVertex(0, XOFF * vectorScale, (vp[3] + YOFF) * vectorScale)
        image.setVertex(1, (vp[0] + XOFF) * vectorScale, (vp[3] + YOFF) * vectorScale)
        image.setVertex(2, (vp[0] + XOFF) * vectorScale, (vp[4] + YOFF) * vectorScale)
        image.setVertex(3, XOFF * vectorScale, (vp[4] + YOFF) * vectorScale)
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        update()
    }

    fun setRayFarHeight(rayFarHeight: Float) {
        this.rayFarHeight = rayFarHeight
        update()
    }

    fun setRayLength(rayLength: Float) {
        this.rayLength = rayLength
        update()
    }

    fun setRayNearHeight(rayNearHeight: Float) {
        this.rayNearHeight = rayNearHeight
        update()
    }

    companion object {
        /**
         * Returns [far x, near top, near bottom, far bottom, far top]. Example: angle 90 and
         * length 400 give alpha −π, x −400 and y 300, so z1 is 800 and far x is −250.
         */
        fun getVertexPositions(angle: Float, length: Float, nearHeight: Float, farHeight: Float): FloatArray {
            val alpha = ((-angle - 90) * PI / 180).toFloat()
            val x = (length * cos(alpha.toDouble())).toFloat()
            // Adding 300 pushes the ray into depth; at angle 0 and length 400, y is −100.
            val y = (length * sin(alpha.toDouble()) + 100 + 200).toFloat()
            val y1 = 0 + nearHeight / 2
            val y2 = 0 - nearHeight / 2
            val y3 = 0 - farHeight / 2
            val y4 = 0 + farHeight / 2
            // Perspective projection with a viewer distance of 500
            val z1 = 500f + y
            val z2 = 500f
            return floatArrayOf(
                500f * x / z1, 500f * y1 / z2,
                500f * y2 / z2, 500f * y3 / z1, 500f * y4 / z1
            )
        }
    }
}
