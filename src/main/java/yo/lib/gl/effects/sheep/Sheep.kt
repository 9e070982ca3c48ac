/*
 * Moves one sheep in a random walk inside its flock's pivotRect. Each step picks a random target
 * there, turns its y into depth, and sets vx and vz toward it at a randomly chosen speed. tick
 * advances worldX and worldZ until the distance covered passes the step length, then starts the
 * next step. start() begins the first step, and the flock calls updateLight to tint the fur.
 */
package yo.lib.gl.effects.sheep

import color.ColorTransformUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.sqrt

/**
 * Sheep sprite. The motion logic.
 */
class Sheep(
        private val flock: SheepFlock,
        landscapeView: LandscapeView,
        dob: DisplayObject
) : LandscapeActor(landscapeView, dob) {

    private var speed = 0f
    private var stepProgress = 0f

    /**
     * Fur color. Dark for the black sheep.
     */
    var furColor = 0xcccccc

    private val myTargetPoint = PointF2()
    private var stepLength = Float.NaN
    private val myColorTransform = ColorTransformUtil.createIdentity()

    private fun onStepFinish() {
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val p = flock.pivotRect
        var p2 = flock.randomisePointInsideArea(p)
        var sp = myTargetPoint
        sp.x = p2.x
        sp.y = projector!!.computeDepth(p2.y)
        // The first step uses the slow speed 0.001. After that, a fast walker stays fast with
        // chance 0.7 and a slow one turns fast with chance 0.2, where fast means 0.002 to 0.007,
        // all scaled by the flock's vectorScale.
        if (speed == 0f) {
            speed = 0.001f
        }
        else {
            speed = if ((if (speed > 0.001f) 0.7f else 0.2f) > Math.random()) {
                ((2 + Math.random() * 5) / 1000).toFloat()
            }
            else 0.001f
        }
        speed *= (flock.vectorScale)
        val dx = sp.x - worldX
        val dz = sp.y - worldZ
        stepLength = sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        stepProgress = 0f
        // Velocity is the unit direction times speed; for example, dx 3 and dz 4 give a length of
        // 5 and vx = 0.6 × speed.
        vx = speed * dx / stepLength
        vz = speed * dz / stepLength
    }

    override fun tick(elapsedMcs: Long) {
        super.tick(elapsedMcs)
        // Nothing moves until start() has set a speed.
        if (speed == 0f) return
        val step = speed * elapsedMcs
        stepProgress += step
        if (stepProgress > stepLength) {
            onStepFinish()
        }
        else {
            worldX += vx * elapsedMcs.toFloat()
            worldZ += vz * elapsedMcs.toFloat()
        }
    }

    fun updateLight(lightTransform: FloatArray, bright: Float) {
        // Scales the first three entries of the fur color transform by bright, then combines in
        // the flock's light transform.
        ColorTransformUtil.setColor(myColorTransform, furColor)
        for (i in 0..2) myColorTransform[i] *= bright
        ColorTransformUtil.combine(myColorTransform, lightTransform)
        DisplayUtils.setColorTransform(content, myColorTransform)
    }

    fun start() {
        startNextStep()
    }
}
