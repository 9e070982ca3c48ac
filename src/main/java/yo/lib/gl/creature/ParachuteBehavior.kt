/*
 * Drives a creature's parachute descent. Start saves the rotation, installs a custom transform
 * matrix, freezes the armature on "default" and marks the parachute open. Each tick advances a
 * swing angle, rebuilds the matrix, moves worldY toward the constructor's applyTransform value and
 * drifts worldX with the wind. Once that Y is reached, finish restores the saved rotation and
 * removes the custom transform.
 */
package yo.lib.gl.creature

import rs.lib.mp.pixi.Matrix2
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class ParachuteBehavior(creature: Creature, private val applyTransform: Float) : CreatureBehavior(creature) {
    private var savedRotation = Float.NaN
    private var swingAngle = 0f
    private var swingPhase = 0f

    protected override fun doStart() {
        val armature = checkNotNull(creature.body.currentArmature)
        val animation = armature.animation
        savedRotation = creature.rotation
        creature.customTransform = Matrix2.create()
        animation.gotoAndStop("default")
        creature.isParachuteOpen = true
        updateCustomTransform()
    }

    protected override fun doFinish() {
        creature.isParachuteOpen = false
        creature.customTransform = null
        creature.rotation = savedRotation
    }

    protected override fun doTick(dt: Long) {
        // The phase grows by π per second, and the modulo caps one tick's step below π; for
        // example, dt 16 adds about 0.05 rad.
        swingPhase += (dt * PI / 1000 % PI).toFloat()
        // The swing amplitude is 5 degrees, converted to radians.
        swingAngle = (5 * sin(swingPhase.toDouble()).toFloat() * PI / 180.0f).toFloat()
        updateCustomTransform()
        // When a projector is set the creature moves toward smaller Y (-1), otherwise toward
        // larger Y; the speed is 160 units per second times vectorScale.
        val direction = if (creature.projector != null) -1f else 1f
        val dv = 160 * direction * creature.vectorScale * dt.toFloat() / 1000.0f
        val wy = creature.worldY
        val y = wy + dv
        // Stop once the target Y is reached or passed in the direction of movement
        val stop = (direction < 0) == (y < applyTransform)
        creature.worldY = if (stop) applyTransform else y
        if (creature.canDragHorizontally) {
            val wind = creature.landscapeView.context.windSpeed
            // Drift grows with the square of the wind speed, so the sign is restored on the next
            // line.
            val vx = wind * wind * 0.4f * dt.toFloat() / 1000.0f
            creature.worldX += if (wind < 0) -vx else vx
        }
        // Finishing after the position is clamped leaves the creature exactly on the target Y.
        if (stop) finish()
    }

    /**
     * Builds the matrix as scale, then a rotation about the parachute pivot (shift by -pivotY,
     * rotate, shift back), then a move to the screen position.
     */
    private fun updateCustomTransform() {
        val pivotY = creature.parachutePivotPoint.y - creature.pivotY
        val m = checkNotNull(creature.customTransform)
        Matrix2.identity(m)
        Matrix2.scale(m, creature.scaleX, creature.scaleY)
        Matrix2.translate(m, 0f, -pivotY)
        Matrix2.rotate(m, sin(swingAngle.toDouble()).toFloat(), cos(swingAngle.toDouble()).toFloat())
        Matrix2.translate(m, 0f, pivotY)
        Matrix2.translate(m, creature.screenX, creature.screenY)
        creature.customTransformUpdated()
    }
}
