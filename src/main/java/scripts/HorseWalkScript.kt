package scripts

import app.horse.HorseActor
import kotlin.math.abs
import kotlin.math.sign

/**
 * Walks the horse along the ground to a screen x: it faces the target, starts off, walks (head up,
 * or grazing along with the head down), and stops there. Each walking step is a control point
 * (horse.onControlPoint), where the part checks its area's edges.
 */
class HorseWalkScript(horse: HorseActor) : HorseScript(horse) {
    private var targetX = Float.NaN
    private var walking = false

    /** Walking speed in landscape units per second. */
    var speed = 20f

    fun setEndX(x: Float) {
        targetX = x
    }

    fun setTargetX(x: Float) {
        targetX = x
    }

    override fun doStart() {
        if (targetX.isNaN()) {
            finish()
            return
        }
        if (targetX != horse.screenX) {
            horse.direction = if (targetX < horse.screenX) 1 else 2
        }
        val start = if (horse.headDown) "start_walk_head_down_$side" else "start_walk_$side"
        playClip(start) {
            walking = true
            playClip(if (horse.headDown) "walk_head_down" else "walk", -1)
        }
    }

    override fun doTick(t: Long) {
        if (!walking) return
        val step = speed * horse.unitScale * t / 1000f
        val dx = targetX - horse.screenX
        if (abs(dx) > step) {
            horse.screenX += sign(dx) * step
            horse.onControlPoint.dispatch(null)
            return
        }
        horse.screenX = targetX
        walking = false
        playTrack(horse.createStopWalkFrame()) { finish() }
    }
}
