/*
 * Moves a plane through a landing as a string state machine advanced on each tick. In "flyIn" it
 * travels toward the near runway edge (leftX when moving right, rightX when moving left). In
 * "landing" it also descends by vy until it reaches groundY, which plays a tire screech. In "taxi"
 * it rolls and brakes toward the far edge, then calls finish. doStart must run first: it sets the
 * time base, pushes the plane back by four seconds of travel and starts a silent looping landing
 * sound. Each tick sets the plane's rotation from a nose angle, and the loop's pan and volume from
 * its screen position and a loudness factor.
 */
package app.airport

import app.common.App
import app.common.DebugFlags
import app.task.SoundClip
import app.task.SoundPool
import app.task.SoundManager
import app.util.FloatMath
import rs.lib.mp.event.Event

class PlaneLanding(plane: PlanePart) : PlaneBehavior(plane) {

    /**
     * The only states are "flyIn", "landing" and "taxi". Any other value leaves the angle at 0.
     */
    private var state: String = "flyIn"
    private var leftX: Float = 0f
    private var rightX: Float = 100f
    private var groundY: Float = 0f
    private var slowdownDistance: Float = 0f
    /**
     * NaN means the taxi start point is not yet recorded; the first taxi tick sets it.
     */
    private var taxiStartX: Float = Float.NaN
    private var landingSound: SoundClip? = null
    /**
     * The width is read once at construction and is later used to turn screenX into a pan value.
     */
    private var screenWidth: Float

    init {
        screenWidth = plane.view.width.toFloat()
    }

    override fun onTick(event: Event) {
        val vectorScale = this.plane.vectorScale
        val plane = actor
        val t = App.now()
        // Elapsed milliseconds are divided by DebugFlags.density, so a larger divisor slows the
        // whole landing.
        val dt = (t - duration) / DebugFlags.density
        // duration holds the time of the previous tick, so dt is the number of milliseconds since
        // then.
        duration = t
        // vx is in units per second. For example, vx 100 with dt 16 gives dx 1.6.
        val dx = plane.vx * dt / 1000
        plane.worldX = plane.worldX + dx
        var angle = 0f
        var loudness = 1f
        when (state) {
            "flyIn" ->  {
                // The distance stays positive while the plane is still short of the near runway
                // edge.
                val distance = if (plane.vx > 0) {
                    leftX - plane.worldX
                } else {
                    plane.worldX - rightX
                }

                if (distance < slowdownDistance) {
                    // Inside slowdownDistance, loudness rises linearly to 1 at the edge. With
                    // slowdownDistance 400 and distance 100, loudness is 0.75.
                    loudness = 1 - distance / slowdownDistance
                }
                if (distance < 0) state = "landing"
            }
            "landing" -> {
                plane.worldY = plane.worldY + plane.vy * dt / 1000
                // The nose angle is taken from the plane's height above groundY, with a height
                // span of 0 to 400·vectorScale passed as the range for 2 to 10 degrees.
                angle = FloatMath.mapRange(groundY - plane.worldY, 0f, vectorScale * 400f, 2f, 10f)
                if (plane.vy < 20f * vectorScale) angle = 0f
                // Positive vy moves worldY toward groundY. The plane is clamped to the ground
                // before switching to taxi, so it never sinks below it.
                if (plane.vy > 0 && plane.worldY >= groundY) {
                    plane.worldY = groundY
                    state = "taxi"
                    playTireScreech()
                }
            }
            "taxi" -> {
                // The nose stays raised until the taxi start point is known.
                angle = 2f
                val distance = if (plane.vx > 0) {
                    rightX - plane.worldX
                } else {
                    plane.worldX - leftX
                }

                // Across the last 200·vectorScale before the far edge, loudness fades linearly to
                // 0.
                val finalBrakingDistance = 200f * vectorScale
                if (distance < finalBrakingDistance) loudness = distance / finalBrakingDistance
                if (distance < 0) {
                    this.finish()
                    return
                }
                // The first taxi tick only records the start point. Later ticks lower the nose
                // from 2° to 0° as the distance rolled grows toward finalBrakingDistance.
                if (taxiStartX.isNaN()) {
                    taxiStartX = plane.worldX
                } else {
                    angle = FloatMath.mapRange(Math.abs(plane.worldX - taxiStartX), 0f, finalBrakingDistance, 2f, 0f)
                }

                // Speed decays by 0.9% per tick, not per second, until it is at or below
                // 150·vectorScale.
                if (Math.abs(plane.vx) > 150f * vectorScale) plane.vx *= 0.991f
            }
        }

        // The angle is mirrored for leftward travel so the nose tilts the same way relative to
        // motion, then converted from degrees to radians.
        plane.rotation = ((if (dx > 0f) -angle else angle) * Math.PI / 180.0).toFloat()

        landingSound?.let {
            // Pan runs from -1 at the left screen edge to 1 at the right. For example, screenX 600
            // on an 800-wide screen gives 0.5, which is passed to setSpeed.
            val pan = 2 * (plane.screenX / screenWidth) - 1
            // The loop plays at 3% of the manager volume, scaled by the loudness computed for this
            // tick.
            val volume = loudness * (0.03 * this.plane.soundManager.getVolume()).toFloat()
            it.setSpeed(pan)
            it.setVolume(volume)
        }
    }

    protected override fun doFinish() {
        landingSound?.onRelease()
        landingSound = null
    }

    protected override fun doPlay(play: Boolean) {
        super.doPlay(play)
        if (play) {
            // Resetting the time base on resume keeps the paused span out of the next dt.
            duration = System.currentTimeMillis()
        }
        landingSound?.setPaused(!play)
    }

    protected override fun doStart() {
        duration = System.currentTimeMillis()
        // slowdownDistance is four seconds of travel; vx 200 gives 800.
        slowdownDistance = 4000 * Math.abs(actor.vx) / 1000
        // The plane is moved back against its direction of travel, so flyIn starts farther from
        // the runway edge.
        actor.worldX = actor.worldX + if (actor.vx > 0) -slowdownDistance else slowdownDistance
        val loopingSound = SoundPool.createLoop(this.plane.soundManager, "yolib/landing_full")
        this.landingSound = loopingSound
        // The loop starts silent, and onTick sets its real volume from the first frame onward.
        loopingSound.setVolume(0f)
        loopingSound.setPaused(!this.isPlay)
        loopingSound.start()
    }

    private fun playTireScreech() {
        val soundPlayer = this.plane.context.soundPlayer
        // The screech plays at 5% of the manager volume, and only when a soundPlayer exists.
        soundPlayer?.playSound("yolib/tire_screech_1",0.05f * this.plane.soundManager.getVolume(), 0.0f, 0)
    }

    fun setGroundY(altitude: Float) {
        groundY = altitude
    }

    fun setLeft(x: Float) {
        leftX = x
    }

    fun setRight(x: Float) {
        rightX = x
    }

    companion object

}
