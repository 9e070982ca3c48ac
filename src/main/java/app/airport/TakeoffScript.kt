/*
 * Moves a plane across the view as a takeoff. The plane starts off-screen by runDistance and runs
 * horizontally until passing flyStartX. It then climbs with a steadily rising nose and finishes
 * once it is runDistance past the far edge. doStart places the actor and starts a looping jet
 * sound. Each onTick uses the duration field as the last timestamp, moves the actor, accelerates
 * it between leftBound and rightBound and adjusts the sound's speed and volume. doPlay and
 * doFinish pause or release that sound along with the script.
 */
package app.airport

import app.common.DebugFlags
import app.random.RandomUtil
import app.task.SoundClip
import app.task.SoundManager
import app.task.SoundPool
import rs.lib.mp.event.Event
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class TakeoffScript(plane: PlanePart) : PlaneBehavior(plane) {
    private var runDistance = 0f
    private var leftBound = 0f
    private var rightBound = 100f
    private var baseLimit = 100f
    private var flyStartX = Float.NaN
    private var jetSound: SoundClip? = null
    /**
     * Read once at construction, so later view resizes are not seen.
     */
    private val viewWidth = plane.view.width
    private var state = "running"
    private var rad = 0f

    override fun doStart() {
        this.duration = System.currentTimeMillis()
        if (this.flyStartX.isNaN()) {
            this.flyStartX = RandomUtil.randomBetween(-700f, -300f)
        }
        // Distance covered in 3000 ms at the start speed: vx 200 gives 600, so a right-moving
        // plane starts at worldX -600.
        this.runDistance = abs(this.actor.vx) * 3000 / 1000
        val distance = this.runDistance
        this.actor.worldX = if (this.actor.vx > 0) -distance else this.viewWidth + distance
        val soundManager = this.plane.soundManager
        val sound = SoundPool.createLoop(soundManager, "yolib/jet1_loop.ogg")
        sound.setPaused(!isPlay)
        sound.start()
        this.jetSound = sound
    }

    override fun onTick(event: Event) {
        val airplane = this.plane
        val scale = airplane.vectorScale
        val actor = this.actor
        val current = System.currentTimeMillis()
        // d is the elapsed ms since the previous tick divided by density.
        val d = (current - this.duration) / DebugFlags.density
        this.duration = current
        val view = this.viewWidth
        var x = (actor.worldX - view / 2)
        // x is the offset from view center along the direction of travel, so both directions share
        // the same comparisons.
        if (actor.vx < 0) x = -x
        val vx = abs(x)
        val half = view / 2
        val runDistance = this.runDistance
        val state = this.state

        var dx = 0f
        var dy = 0f

        if ("running" == state) {
            dx = d * actor.vx / 1000
            if (x > this.flyStartX) {
                this.state = "flying"
            }
        } else if ("flying" == state) {
            // In a 1000-wide view with runDistance 600, this finishes once x exceeds 1100.
            if (x > half + runDistance) {
                this.finish()
                return
            }
            // 0.2 degrees per tick
            val da = if (actor.vx > 0) -0.0034906585f else 0.0034906585f
            // rad takes the opposite sign of vx, so dy is negative in both directions.
            this.rad = this.rad + da
            actor.rotation = this.rad
            val stepLength = (d * actor.vx / 1000).toDouble()
            dx = (stepLength * cos(this.rad.toDouble())).toFloat()
            dy = (stepLength * sin(this.rad.toDouble())).toFloat()
            val vy = -1000f * 0.3f * d / 1000 * scale
            actor.vy = actor.vy + vy
        } else {
            throw IllegalStateException("Unexpected state=$state")
        }

        var wx = actor.worldX + dx
        actor.worldX = wx
        actor.worldY = actor.worldY + dy

        // Accelerates only while worldX is strictly inside leftBound..rightBound, keeping the sign
        // of vx.
        if (wx > this.leftBound && wx < this.rightBound) {
            val speed = d * 45.9375f / 1000 * scale
            actor.vx = actor.vx + if (actor.vx < 0) -speed else speed
        }

        val sound = this.jetSound
        if (sound != null) {
            wx = actor.worldX
            // Maps worldX 0, view/2 and view to -1, 0 and 1.
            val speed = wx / view * 2 - 1
            var volume = 1f
            // Full volume while the pre-move offset is within half the view, then a linear fade to
            // 0 at half plus runDistance.
            if (vx > half) {
                volume *= (1 - (vx - half) / runDistance)
            }
            val scale = SoundManager.scaleLazy
            volume *= (0.2f * scale)
            sound.setSpeed(speed)
            sound.setVolume(volume)
        }
    }

    fun setBaseLimit(limit: Float) {
        this.baseLimit = limit
    }

    fun setFlyStartX(flyStartX: Float) {
        this.flyStartX = flyStartX
    }

    fun setLeft(value: Float) {
        this.leftBound = value
    }

    fun setRight(value: Float) {
        this.rightBound = value
    }

    override fun doFinish() {
        this.jetSound?.onRelease()
        this.jetSound = null
    }

    override fun doPlay(value: Boolean) {
        super.doPlay(value)
        if (value) {
            // Resets the timestamp on resume so the paused time is not counted as one large step.
            this.duration = System.currentTimeMillis()
        }
        this.jetSound?.setPaused(!value)
    }

    companion object
}
