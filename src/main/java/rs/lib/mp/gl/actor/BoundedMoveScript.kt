/*
 * Moves an actor horizontally at its vx speed between a start and end position, and finishes the
 * script when the actor passes the bound in its direction of travel. doStart turns startX and endX
 * into local bounds, and doTick advances and clamps the position on each tick. An optional sound
 * clip follows the script's play state and is released on finish. While the actor moves, the
 * clip's volume and speed are updated from the actor's screen position.
 */
package rs.lib.mp.gl.actor

import app.task.SoundClip

open class BoundedMoveScript(actor: Dob) : Actor2dScript(actor) {
    private var minX: Float = 0f
    private var maxX: Float = 0f
    var startX: Float = 0f
    var tween: SoundClip? = null
    var fadeDistance: Float = 0f
    var endX: Float = 100f
    var screenWidth: Float = Float.NaN
    var maxAlpha: Float = 1f

    /**
     * Volume fades near either end: with fadeDistance 50 and the actor 20 px past startX, volume
     * is 20/50 = 0.4, then scaled by maxAlpha. Speed maps screenX across screenWidth to the range
     * -1..1, so 250 of 1000 gives 0.25*2-1 = -0.5. Speed stays 0 while screenWidth is NaN.
     */
    private fun updateTween() {
        var dist = actor.screenX - startX
        if (dist > fadeDistance) {
            dist = endX - actor.screenX
        }
        var volume = 1f
        if (dist < fadeDistance) {
            volume = dist / fadeDistance
        }
        var speed = 0f
        if (!screenWidth.isNaN()) {
            speed = actor.screenX / screenWidth
            speed = speed * 2f - 1f
        }
        volume *= maxAlpha
        tween?.setSpeed(speed)
        tween?.setVolume(volume)
    }

    override fun doFinish() {
        tween?.onRelease()
        tween?.setPaused(true)
        tween = null
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        tween?.setPaused(!play)
    }

    /**
     * Bounds are projected at the actor's worldZ when a projector exists. They are then widened by
     * half the actor width on each side, so the actor is clamped only after it has fully cleared
     * each end.
     */
    override fun doStart() {
        val projector = actor.projector
        minX = startX
        maxX = endX
        if (projector != null) {
            minX = projector.toLocalX(minX, actor.worldZ)
            maxX = projector.toLocalX(maxX, actor.worldZ)
        }
        minX -= actor.width / 2
        maxX += actor.width / 2
        tween?.setPaused(!isPlay)
        tween?.onStop()
    }

    override fun doTick(dt: Long) {
        // vx is units per second and dt is milliseconds: dt 16 with vx 500 gives dx 8. A zero dx
        // is checked against minX.
        val dx = dt * actor.vx / 1000
        val x = actor.worldX + dx
        if (dx > 0) {
            if (x > maxX) {
                actor.worldX = maxX
                finish()
                return
            }
        } else {
            if (x < minX) {
                actor.worldX = minX
                finish()
                return
            }
        }
        actor.worldX = x
        if (tween != null) {
            updateTween()
        }
    }

    protected fun getMinX(): Float {
        return minX
    }

    protected fun getMaxX(): Float {
        return maxX
    }
}
