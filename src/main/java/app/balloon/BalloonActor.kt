/*
 * Moves a balloon sprite across the landscape: it drifts sideways with the wind, rises and sinks
 * under a simple lift model, can wander in depth, and can be dragged with a pointer. The
 * constructor sizes the sprite and applies the wind once. While the balloon is on stage, each
 * context change reapplies wind and lighting through tickListener, and tick integrates its
 * position every frame. Pointer events go through doMotion to the drag methods, which share
 * dragOffset. The balloon disposes itself once it passes a side edge in its direction of travel,
 * or when it is landed and above the top of the part's bounds.
 */
package app.balloon

import color.ColorTransform
import color.ColorTransformUtil
import app.common.App
import app.common.Log2
import app.state.Devices
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import app.util.FloatMath
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs

/**
 * host supplies the bounds, vectorScale and spawn depths. fire_mc, fireFlash_mc and body_mc are
 * looked up by getChildByName and used without a null check, while sign_mc and fireGlow_mc are
 * checked for null.
 */
class BalloonActor(
    private val host: BalloonsPart,
    dob: DisplayObject
) : LandscapeActor(host.view, dob) {
    /**
     * Offset from the pointer to the balloon's screen position, in parent coordinates; it is null
     * whenever no drag is active, which makes drag a no-op.
     */
    private var dragOffset: PointF2? = null
    /**
     * Recomputed each tick as vectorScale * 4.9 minus lift, and held at 0 while landed.
     */
    private var acceleration = 0f
    /**
     * Push that opposes the 4.9 * vectorScale pull; it carries over between ticks and is nudged or
     * reset by the rules in tick.
     */
    private var lift = 0f
    @JvmField
    var landed = false
    @JvmField
    var followsZ = false
    /**
     * Depth at which lighting was last computed; tick recomputes lighting when worldZ moves more
     * than 100 away from it.
     */
    private var lastLightZ = 0f
    /**
     * While non-zero, fireFlash_mc is shown and tick counts it down by dt, clamping it at 0.
     */
    private var flashTime = 0f
    @JvmField
    var hovering = false
    /**
     * Scratch color transform: it first holds a flash tint, then it is reused as the shared light
     * transform in updateLight.
     */
    private val tintBuffer = ColorTransformUtil.create()
    /**
     * Scratch point reused by the size, drag and hit-test calculations, so no method can rely on
     * its value across calls.
     */
    private val tmpPoint = PointF2()
    private val tickListener: EventListener<DeltaEvent>
    /**
     * Depth the balloon heads for when followsZ is set; it is NaN until the first tick picks one.
     */
    private var targetZ = Float.NaN
    private var lastTickTime = 0L

    init {
        // The shared counter gives each balloon a distinct name, e.g. the third balloon created is
        // balloon_3.
        balloonCounter += 1
        name = "balloon_" + balloonCounter
        val fire = this.container.getChildByName("fireFlash_mc")
        // The flash clip starts hidden; updateLight shows it only while flashTime is non-zero.
        fire.isVisible = false
        this.isZOrderUpdateEnabled = true
        this.scale = host.vectorScale
        // Size is stored unscaled; drag and the edge check multiply it by dobScale, and hitTest
        // maps it through localToGlobal.
        DisplayUtils.getSize(dob, tmpPoint)
        this.width = tmpPoint.x
        this.height = tmpPoint.y
        this.lastTickTime = App.getTimeMs()
        applyWind()
        this.isInteractive = true
        // The listener is only created here and is attached in doStageAdded, so wind and light
        // follow context changes only while the balloon is on stage.
        this.tickListener = object : EventListener<DeltaEvent> {
            override fun onEvent(e: DeltaEvent) {
                applyWind()
                updateLight()
            }
        }
    }

    /**
     * Stores where the pointer grabbed the balloon, so drag keeps that offset instead of snapping
     * the balloon's position to the pointer. Throws when there is no parent, because coordinates
     * are mapped into the parent's space.
     */
    private fun startDrag(e: PixiEvent) {
        tmpPoint.x = e.getX()
        tmpPoint.y = e.getY()
        val parent1 = this.parent
        if (parent1 == null) {
            throw IllegalStateException("Required value was null.")
        } else {
            parent1.globalToLocal(tmpPoint, tmpPoint)
            this.dragOffset = PointF2(this.screenX - tmpPoint.x, this.screenY - tmpPoint.y)
        }
    }

    /**
     * Moves the balloon to the pointer plus the saved offset; it does nothing before startDrag or
     * after endDrag.
     */
    private fun drag(e: PixiEvent) {
        val dragOffset1 = this.dragOffset ?: return
        tmpPoint.x = e.getX()
        tmpPoint.y = e.getY()
        val parent1 = this.parent
        if (parent1 == null) {
            throw IllegalStateException("Required value was null.")
        } else {
            parent1.globalToLocal(tmpPoint, tmpPoint)
            this.screenX = tmpPoint.x + dragOffset1.x
            val sh = this.height * this.dobScale
            val sy = tmpPoint.y + dragOffset1.y
            // Lowest allowed screenY is the bottom of the host bounds plus the scaled height. E.g.
            // bounds top 0 and height 600 with a scaled height of 80 give 680, so a pointer
            // pushing to 700 holds the balloon at 680.
            val b = this.host.bounds.top + this.host.bounds.height + sh
            this.screenY = if (sy > b) b else sy
        }
    }

    /**
     * Removes the balloon either way; a missing parent is only logged.
     */
    private fun disposeIfDetached() {
        if (this.parent == null) {
            Log2.error("parent is missing")
        }
        this.removeSelf()
    }

    /**
     * Sets the horizontal speed vx and the tilt from the context's wind. Example: wind 3 gives
     * windSquared 9, vx 3 + 9 = 12 (below the cap when vectorScale is 1) and a tilt of 0.09
     * degrees; wind -1 is raised to -2, giving vx -(2 + 4) = -6 and a tilt of -0.04 degrees.
     */
    private fun applyWind() {
        // Keep the wind at least 2 in either direction.
        var windX = context.windSpeed

        if (abs(windX) < 2f) {
            // A wind of exactly 0 becomes -2, so a calm drifts the balloon in the negative
            // direction.
            windX = if (windX > 0f) 2f else -2f
        }

        // Speed grows with the square of the wind strength, but stays capped.
        val windSquared = windX * windX
        vx = abs(windX) + 1 * windSquared
        val maxSpeed = 130 * landscapeView.vectorScale
        if (vx > maxSpeed) {
            vx = maxSpeed
        }
        if (windX < 0f) {
            vx = -vx
        }

        // Tilt in degrees follows the wind direction, capped at 10.
        var tilt = windSquared / 100
        // The cap is reached once windSquared is 1000, a wind of about 31.6.
        if (tilt > 10f) {
            tilt = 10f
        }
        if (windX < 0f) {
            tilt = -tilt
        }
        val tiltRad = (tilt * Math.PI / 180.0).toFloat()
        rotation = tiltRad
    }

    /**
     * Recolors the balloon for its depth: the body gets the context's color transform at
     * lastLightZ, the fire parts share the "light" transform, and the sign copies the body
     * transform.
     */
    private fun updateLight() {
        lastLightZ = worldZ
        val body = this.container.getChildByName("body_mc")
        val sign = this.container.getChildByNameOrNull("sign_mc")
        val fireFill = this.container.getChildByName("fire_mc")
        val fireGlow = this.container.getChildByNameOrNull("fireGlow_mc")
        val fireFlash = this.container.getChildByName("fireFlash_mc")
        fireFlash.isVisible = !(this.flashTime == 0f)
        val bodyTransform = body.requestColorTransform()
        this.landscapeView.context.computeColorTransform(bodyTransform, lastLightZ)
        var flashAlpha = 0f
        if (this.flashTime != 0f) {
            var phase = 1000 - this.flashTime
            if (phase <= 0.2) {
                flashAlpha = FloatMath.mapRange(phase, 0f, 0.2f, 0f, 1f)
            } else if (phase <= 0.4) {
                flashAlpha = 0.8f
            } else {
                flashAlpha = FloatMath.mapRange(phase, 0.8f, 1f, 1f, 0f)
            }
            ColorTransform.tint(tintBuffer, 0xFFFFFF, ColorTransform.withAlpha(16105035, 0.1f * flashAlpha))
            // The concat runs before tintBuffer is overwritten below, so the flash tint ends up in
            // the body transform.
            ColorTransformUtil.concat(bodyTransform, tintBuffer)
        }

        // push light colors to the fill
        val fillTransform = tintBuffer
        // From here on, tintBuffer holds the light transform, and the same instance goes to
        // fireFill and fireGlow.
        this.context.computeColorTransform(fillTransform, lastLightZ, "light")
        val flashTransform = fireFlash.requestColorTransform()
        fillTransform.copyInto(flashTransform)
        // Slot 3 of the flash's copy takes flashAlpha, which stays 0 when no flash is running.
        flashTransform[3] = flashAlpha
        fireFlash.applyColorTransform()
        fireFill.setColorTransform(fillTransform)
        if (fireGlow != null) {
            fireGlow.setColorTransform(fillTransform)
        }
        body.applyColorTransform()
        if (sign != null) {
            sign.setColorTransform(bodyTransform)
        }
    }

    /**
     * Pointer type 0 starts a drag, 2 continues it and 1 ends it; other types are ignored. bubbles
     * is cleared so the event is not passed on to parents.
     */
    override fun doMotion(e: PixiEvent) {
        e.bubbles = false
        when (e.getType2()) {
            0 -> startDrag(e)
            1 -> endDrag()
            2 -> this.drag(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The listener is removed again in doStageRemoved; updateLight runs at once so the balloon
        // is lit before the first context change.
        this.landscapeView.context.onChange.add(this.tickListener)
        updateLight()
    }

    override fun doStageRemoved() {
        this.landscapeView.context.onChange.remove(this.tickListener)
        super.doStageRemoved()
    }

    /**
     * Builds a rectangle from the balloon's screen position to its far corner, mapped by
     * localToGlobal and widened to at least minSize. E.g. density 2 gives a minSize of 48, so a
     * balloon whose corner is 30 px right of left gets a width of 48. Points outside fall back to
     * the base test.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        // hitRect is created on the first call and reused afterwards.
        var hit = this.hitRect
        if (hit == null) {
            hit = Rect2()
            this.hitRect = hit
        }
        hit.left = this.screenX
        hit.top = this.screenY
        tmpPoint.x = this.width
        tmpPoint.y = this.height
        this.localToGlobal(tmpPoint)
        // The hit area is at least half a touch size in each dimension, so small or distant
        // balloons can still be grabbed.
        // 48 dp is the platform's minimum touch target.
        val minSize = 48f * Devices.density * 0.5f
        tmpPoint.x = kotlin.math.max(hit.left + minSize, tmpPoint.x)
        tmpPoint.y = kotlin.math.max(hit.top + minSize, tmpPoint.y)
        hit.width = tmpPoint.x - hit.left
        hit.height = tmpPoint.y - hit.top
        if (hit.contains(x, y)) return true
        return super.hitTest(x, y)
    }

    /**
     * Per-frame update: dt is the argument divided by 1000, followed by optional depth wandering,
     * wind drift in x, lift-based vertical motion, then the removal checks and the flash
     * countdown.
     */
    override fun tick(l: Long) {
        super.tick(l)
        val dt = l/1000f
        val vs = this.landscapeView.vectorScale
        this.lastTickTime = App.getTimeMs()
        if (this.followsZ) {
            if (targetZ.isNaN()) {
                this.targetZ = this.host.pickSpawnZ()
            } else {
                // vz steps by 5 per tick toward abs(vx); e.g. vz 0 with vx 12 goes 5, 10, 15, then
                // alternates between 10 and 15.
                val acZ = abs(this.vx)
                this.vz = when {
                    this.vz < acZ -> this.vz + 5
                    this.vz > acZ -> this.vz - 5
                    else -> this.vz
                }
                when {
                    // On overshooting the target a new one is picked; if worldZ lands exactly on
                    // targetZ, neither branch runs and the balloon stays at that depth.
                    worldZ < targetZ -> {
                        worldZ += vz * dt
                        if (worldZ > targetZ) {
                            this.targetZ = this.host.pickSpawnZ()
                        }
                    }
                    worldZ > targetZ -> {
                        worldZ -= vz * dt
                        if (worldZ < targetZ) {
                            this.targetZ = this.host.pickSpawnZ()
                        }
                    }
                }
                // Lighting depends on depth, so it is refreshed only after a move of more than 100
                // in z.
                val dZ = abs(this.worldZ - this.lastLightZ)
                if (dZ > 100f) {
                    this.lastLightZ = worldZ
                    this.updateLight()
                }
            }
        }
        // Horizontal motion is scaled by zScale as well as dt.
        val vX = this.vx * dt * zScale
        this.worldX += vX
        val w = this.host.bounds
        if (this.landed) {
            this.acceleration = 0f
        } else {
            // The lift rules run in order and later ones override earlier ones; acceleration is
            // 4.9 * vs minus lift, so a lift of 4.9 * vs holds vy steady.
            var resistance = 0f
            // Near the top (screenY below 200 * vs) with vy negative, lift is reset from vy: with
            // vs 1 and vy -10, lift = 4.9 - 3.2 = 1.7 and acceleration is 3.2, pushing vy back
            // toward zero.
            if (this.screenY < 200 * vs && this.vy < vs * -0.1) {
                this.lift = vs * 4.9f + this.vy / 3.125f
            } else if (this.vy > vs * 0.1) {
                this.lift += (vs * 0.1 * dt).toFloat()
            } else if (this.vy < 0-1f * vs) {
                this.lift -= (vs * 0.1 * dt).toFloat()
            } else if (this.lift > 4f) {
                this.lift -= (vs * 0.1 * dt).toFloat()
            }
            // Below -40 * vs, lift equals the pull and acceleration becomes 0, so vy stops growing
            // more negative.
            if (this.vy < 0 - 40 * vs) {
                this.lift = vs * 4.9f
            }
            if (this.vy > 0f) {
                resistance = 4 * vs
                if (this.lift < resistance) {
                    this.lift = resistance
                }
            }
            // h is the distance to the bottom of the bounds; within 150 * vs, a lift of at least 5
            // * vs makes the acceleration at most -0.1 * vs.
            val h = w.top + w.height - this.screenY
            if (h < 150 * vs && this.vy > 0-1f * vs) {
                resistance = 5 * vs
                if (this.lift < resistance) {
                    this.lift = resistance
                }
            }
            this.acceleration = -this.lift + vs * 4.9f
        }
        vy += acceleration * dt * zScale
        worldY += vy * dt
        val screenSizeScale = this.width * this.dobScale
        // The balloon leaves only through the side it is moving toward, once screenX is more than
        // half the scaled width past that edge.
        if (vX < 0f && screenX + screenSizeScale / 2 < w.left || vX > 0f && screenX - screenSizeScale / 2 > w.left + w.width) {
            this.onLeftScreen()
        } else if (this.landed && this.screenY < w.top) {
            this.disposeIfDetached()
        } else {
            val flashTimeReal = this.flashTime

            if (flashTimeReal != 0f) {
                this.flashTime -= dt
                if (this.flashTime < 0f) {
                    this.flashTime = 0f
                }
                this.updateLight()
            }
        }
    }


    private fun onLeftScreen() {
        this.removeSelf()
    }

    private fun endDrag() {
        this.dragOffset = null
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    fun removeSelf() {
        this.dispose()
    }

    companion object {
        /**
         * Shared by all balloons and never reset, so names stay distinct for the life of the
         * process.
         */
        private var balloonCounter = 0L
    }
}
