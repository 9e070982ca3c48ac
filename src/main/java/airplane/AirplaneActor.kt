/*
 * Flies one plane sprite across the landscape and runs a manoeuvre when the plane is tapped. A tap
 * through flightHandler sets a higher target speed, a turn rate, the current heading as the target
 * heading, and a count of full circles to fly. Each tick then advances the heading, moves turn
 * speed and speed toward their targets, and counts down each time the heading passes the target.
 * When the count reaches zero the plane goes idle. Position advances along the heading, scaled by
 * baseScale / distance. Light is recomputed when the actor is added and on light changes in the
 * context; doRemoved detaches both listeners.
 */
package airplane

import app.common.Orientation
import observable.LandscapeContextDelta
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiEvent
import app.util.FloatMath
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.cos
import kotlin.math.sin

class AirplaneActor(landscapeView: LandscapeView, mc: DisplayContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Either idleState (0) or activeState (1). Turn speed is only ramped and circles are only
     * counted while active.
     */
    private var state = 0
    private var speed = 0.05f
    private var targetSpeed = 0.05f
    private var speedAcceleration: Float = 0.0002f
    private var targetRotation: Float = 0.0f
    private var bankLimit: Float = 5f
    private var turnSpeed = 0.0f
    private var targetTurnSpeed = 0.0f
    /**
     * Change in turnSpeed per unit of delta. A tap overwrites it, so a value set through
     * setTurnAcceleration lasts only until the next tap.
     */
    private var turnAcceleration: Float = 1.7453293e-6f
    /**
     * Divided by distance to give the perspective factor for movement: 1000 / 1000 moves at full
     * speed, while 1000 / 2000 moves at half.
     */
    private var baseScale: Float = 1000f
    private var identityScale: Float = 0.5f
    /**
     * Set on the first tap and not cleared in this class, so later taps are ignored.
     */
    private var busy = false
    private var pendingTurns = 0
    private val tickHandler = TapListener()

    // On tap the plane speeds up and keeps turning until it has passed its start heading pendingTurns times
    private val flightHandler: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            if (this@AirplaneActor.busy) return
            this@AirplaneActor.busy = true

            targetTurnSpeed = 0.0026179939f
            turnAcceleration = 1.7453293e-6f
            // From the default speed 0.05 this gives a target between 0.175 and 0.25.
            targetSpeed = speed * RandomUtil.randomBetween(3.5f, 5f)
            state = activeState
            // Kotlin's % keeps the sign of the dividend, so adding 2π first maps a small negative
            // heading into [0, 2π): -0.1 becomes about 6.183.
            targetRotation = ((2 * Math.PI + rotation) % (2 * Math.PI)).toFloat()
            pendingTurns = 1

            // About 5% of taps fly three circles, 15% fly two, and the rest fly one.
            val roll = RandomSource.nextDouble()
            when {
                roll < 0.05 -> pendingTurns = 3
                roll < 0.2 -> pendingTurns = 2
            }
        }
    }

    private val deltaListener: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            val deltaEvent = event as DeltaEvent
            if (isDisposed) return
            // Only deltas that touch light, or mark everything changed, trigger a recompute.
            val delta = deltaEvent.delta as LandscapeContextDelta
            if (delta.all || delta.light) {
                updateLight()
            }
        }
    }

    init {
        // nameCounter is shared by all instances, so planes are named airplane-0, airplane-1 and
        // so on.
        name = "airplane-" + nameCounter++.toString()
        mcDirection = 1
        distance = 1000f
        isInteractive = true
    }

    private fun updateLight() {
        val lightDistance = distance + 1000f
        val colorTransform = requestColorTransform()
        landscapeView.context.computeColorTransform(colorTransform, lightDistance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.getContext().onChange.add(deltaListener)
        // Routes taps on this actor to flightHandler until doRemoved stops it.
        tickHandler.start(this, flightHandler)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.getContext().onChange.remove(deltaListener)
        tickHandler.stop()
        super.doRemoved()
    }

    override fun setColor(value: Int) {
        // Tints only the child named "color", so the rest of the sprite keeps its own colours.
        val movieClip = container.getChildByName("color")
        movieClip.setColor(value)
    }

    override fun tick(delta: Long) {
        super.tick(delta)

        // Set when this step reached or passed the target heading
        var rotationStatic = false
        if (turnSpeed != 0f) {
            // The turn sense depends on the sign of direction. With turnSpeed 0.0026 and delta 16,
            // the heading changes by about 0.042 per tick.
            val deltaRotation = -turnSpeed * Orientation.getSign(direction) * delta

            val currentRotation = ((2 * Math.PI + rotation) % (2 * Math.PI)).toFloat()
            val newRotation = ((currentRotation + deltaRotation + 2 * Math.PI) % (2 * Math.PI)).toFloat()

            // Asks whether the target heading lies between the old and new headings for this sense
            // of travel. The equality test covers landing exactly on the target.
            if (FloatMath.inRange(currentRotation, newRotation, targetRotation, deltaRotation < 0) || newRotation == targetRotation) {
                rotationStatic = true
            }

            // Crossing heading π on the last circle lowers the target turn speed and the
            // acceleration, so the closing half circle is flown more gently.
            if (FloatMath.inRange(currentRotation, newRotation, Math.PI.toFloat(), deltaRotation < 0) || newRotation == Math.PI.toFloat()) {
                if (pendingTurns == 1) {
                    targetTurnSpeed = 0.0006981317f
                    turnAcceleration = 1.0471975e-6f
                }
            }

            rotation = newRotation
        }
        if (state == activeState) {
            if (turnSpeed != targetTurnSpeed) {
                // A step is applied only while it still leaves the result short of the target (the
                // product stays positive). Otherwise the value snaps to the target, so it never
                // overshoots.
                var deltaSpeed = (if (turnSpeed < targetTurnSpeed) turnAcceleration else -turnAcceleration) * delta
                if ((targetTurnSpeed - (turnSpeed + deltaSpeed)) * deltaSpeed > 0.0f) {
                    turnSpeed += deltaSpeed
                } else {
                    turnSpeed = targetTurnSpeed
                }
            }
            if (rotationStatic) {
                // On reaching zero, turning stops but targetSpeed stays raised, so the plane
                // leaves faster. With one circle left, half the time the target speed grows by
                // 20%.
                pendingTurns--
                if (pendingTurns == 0) {
                    state = idleState
                    turnSpeed = 0.0f
                    targetTurnSpeed = 0.0f
                } else if (RandomSource.nextDouble() < 0.5 && pendingTurns == 1) {
                    targetSpeed *= 1.2f
                }
            }
        }
        if (speed != targetSpeed) {
            // Same ramp-and-snap rule as the turn speed, using the fixed speedAcceleration.
            var speedStep = (if (speed < targetSpeed) speedAcceleration else -speedAcceleration) * delta
            if ((targetSpeed - (speed + speedStep)) * speedStep > 0.0f) {
                speed += speedStep
            } else {
                speed = targetSpeed
            }
        }

        val perspectiveScale = baseScale / distance
        // Direction 2 flies the other way, so the heading is turned by half a circle
        val angle: Double = (if (direction == 2) rotation + Math.PI.toFloat() else rotation).toDouble()
        // At angle 0, dx is -1, so direction 1 moves toward smaller x. The π flip for direction 2
        // moves toward larger x.
        val dx = -cos(angle).toFloat()
        val dy = -sin(angle).toFloat()
        val deltaX = dx * speed * delta * perspectiveScale
        worldX = worldX + deltaX
        worldY = worldY + dy * speed * delta * perspectiveScale

        // Only the edge the plane is heading toward is tested, and never while a manoeuvre is
        // active, so a plane circling off-screen is kept.
        if (deltaX < 0) {
            if (worldX + width < 0 && state != activeState) exited()
        } else {
            if (worldX - width > landscapeView.width && state != activeState) exited()
        }
    }

    fun getIdentityScale(): Float {
        return identityScale
    }

    fun getSpeed(): Float {
        return speed
    }

    fun getBaseScale(): Float {
        return baseScale
    }

    fun setBaseScale(value: Float) {
        baseScale = value
    }

    fun setBankLimit(value: Float) {
        bankLimit = value
    }

    fun setTurnAcceleration(value: Float) {
        turnAcceleration = value
    }

    fun setTargetTurnSpeed(value: Float) {
        targetTurnSpeed = value
    }

    fun setTargetSpeed(value: Float) {
        targetSpeed = value
    }

    fun setIdentityScale(value: Float) {
        identityScale = value

    }

    fun setSpeed(value: Float) {
        speed = value
    }

    companion object {
        private var nameCounter = 0
        private var idleState = 0
        private var activeState = 1
    }
}
