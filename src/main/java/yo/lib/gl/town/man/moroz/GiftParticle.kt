/*
 * Simulates one thrown sprite in flight. Gravity pulls it down to its own ground line, where it
 * bounces with reduced speed and slows under friction, and its rotation follows its horizontal
 * speed. Each tick writes position and rotation into the display object. The host registers the
 * particle on start, removes it on stop and calls tick each frame. Speeds are units per
 * millisecond, scaled by host.scale.
 */
package yo.lib.gl.town.man.moroz

import kotlin.math.PI
import kotlin.math.abs

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * Particles to be thrown from Moroz hands. Presents, boxes, stars etc
 */
class GiftParticle(private val host: GiftParticleHost, mc: DisplayContainer) {
    /**
     * The display object moved on every tick; its scale is captured in start.
     */
    var mc: DisplayObject = mc
        private set

    @JvmField
    var running = false

    /**
     * sprite Y position
     */
    @JvmField
    var y = 0f
    /**
     * sprite X position
     */
    @JvmField
    var x = 0f
    /**
     * sprite X speed
     */
    @JvmField
    var xSpeed = 0f
    /**
     * sprite Y speed
     */
    @JvmField
    var ySpeed = 0f
    /**
     * Ground line for this particle. y grows downward, so y < yGround means airborne and y >
     * yGround after a step means landing.
     */
    @JvmField
    var yGround = 0f
    /**
     * rotation angle, in radians
     */
    @JvmField
    var rotation = 0f
    var stripeRotation = 0f
    /**
     * 1 --> 0
     */
    @JvmField
    var elasticity = 0.4f
    @JvmField
    var stripeRotationSpeed = 0.6f
    @JvmField
    var box = false
    @JvmField
    var stripe = false
    private val myId: Long
    private var startScaleX = 0f
    private var startScaleY = 0f
    /**
     * Must run after the launch values are set, because registering with the host is what makes
     * host.tick drive this particle.
     */
    fun start() {
        running = true
        startScaleX = mc.scaleX
        startScaleY = mc.scaleY
        host.particleStarted(this)
    }

    fun stop() {
        host.particleStopped(this)
        running = false
    }

    fun tick(ms: Long) {
        var ms = ms
        // Caps a stalled frame at one 50 ms step so the particle cannot jump far in a single tick.
        if (ms > 50) {
            // 20 fps
            ms = 50
        }
        val L = ms.toFloat()
        val acceleration = if (y < yGround) host.groundAcceleration * host.scale else 0.toFloat()
        var friction = 0f
        if (y == yGround && xSpeed != 0f) {
            // Friction opposes motion: xSpeed 0.1 gives -0.00015 per ms, so a 50 ms step leaves
            // 0.0925.
            friction = -1.5f * xSpeed / 1000
            // If the step would flip the sign of xSpeed, the particle halts instead of sliding
            // back.
            if (xSpeed * (xSpeed + friction * L) < 0) {
                xSpeed = 0f
                friction = 0f
            }
        }
        xSpeed += friction * L
        var ddy = acceleration * L
        if (ySpeed * (ySpeed + ddy) == -1f) {
            ddy = 0f
        }
        // no acceleration on a step that would pass the ground
        ySpeed += if ((ySpeed + ddy) * L + y > yGround) 0f else ddy
        x += xSpeed * L
        y += ySpeed * L
        // On landing, y is clamped, 75% of xSpeed is kept and ySpeed is reversed by elasticity, so
        // 0.5 becomes -0.2 at 0.4.
        if (ySpeed > 0 && y > yGround) {
            y = yGround
            xSpeed *= 0.75f
            ySpeed = -(ySpeed * elasticity)
            // Bounces weaker than this end, and a particle also still horizontally stops before
            // the display is updated.
            val minYSpeed = 0.01f * host.scale
            if (abs(ySpeed) < minYSpeed) {
                ySpeed = 0f
                if (xSpeed == 0f) {
                    stop()
                    return
                }
            }
        }
        val minXSpeed = 0.005f * host.scale
        if (abs(xSpeed) < minXSpeed) {
            xSpeed = 0f
            if (ySpeed == 0f) {
                stop()
                return
            }
        }
        // Spin follows the direction of travel, and dividing by scale keeps the spin rate
        // independent of scene scale; xSpeed 0.02 at scale 1 gives 0.003 rad/ms.
        var dr = 0.15f * xSpeed / host.scale
        if (box && xSpeed != 0f && abs(dr) < 0.0055f) {
            // a slow box keeps turning at a minimal speed until its rotation wraps to zero
            if (rotation == 0f) {
                dr = 0f
            } else {
                dr = if (xSpeed > 0) 0.0055f else -0.0055f
                // The turn ends exactly at the wrap point instead of passing it.
                if (dr > 0 && rotation + dr * L > PI * 2 || dr < 0 && rotation + dr * L < 0) {
                    rotation = 0f
                    dr = 0f
                }
            }
        }
        // Adding 2π before the modulo keeps the angle in [0, 2π) when a step turns backwards by
        // less than a full turn.
        rotation = ((rotation + dr * L + 2 * PI) % (2 * PI)).toFloat()
        mc.x = x
        mc.y = y
        mc.rotation = rotation
    }

    companion object {
        /**
         * Shared by all instances, so each particle gets a distinct name.
         */
        private var ourId: Long = 0
    }

    init {
        myId = ourId++
        mc.name = "particle-$myId"
        mc.isInteractive = false
    }
}
