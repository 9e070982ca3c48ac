/*
 * Animates one smoke puff sprite for its owning Smoke. start seeds position, velocity, rotation
 * and scale from the Smoke's parameters with random spread, and advance applies per-frame steps to
 * alpha, position, scale and rotation. Alpha runs through three phases computed in
 * updateTimeState: a linear fade-in, a hold, then a linear fade that finishes the puff once alpha
 * drops below zero. handleSmokeChange re-reads the Smoke's parameters during the puff's life.
 * Rates are divided by smoke.fps to turn them into per-frame steps.
 */
package app.smoke

import app.common.Log2
import kotlin.math.PI
import kotlin.math.sqrt
import kotlin.random.Random
import rs.lib.mp.pixi.TextureSprite

class SmokeParticle(private val dob: TextureSprite, private val smoke: Smoke) {
    private var finished = false

    private var startTime: Long = 0

    private var alpha = 1f

    private var alphaStep = 0f

    private var startAlpha = 0f

    private var endAlpha = 0f

    private var fadeInDuration: Long = 0

    private var fadeOutDuration: Long = 0

    private var alphaThreshold = 0f

    private var scale = 0f

    private var scaleStep = 0f

    private var rotationStep = 0f

    private var stateDurationMs: Long = 0

    private var posX = 0f

    private var posY = 0f

    private var velocityX = 0f

    private var velocityY = 0f

    private var accelerationY = 0f

    private var offsetX = 0f

    private var offsetY = 0f

    /**
     * Copies the Smoke's values into this puff: phase is the starting alpha, intensity the target
     * alpha, spawnDelayMs the fade-in length, baseDurationMs the end of the hold, and
     * intensityRate the fade-out rate.
     */
    private fun copySmokeParams() {
        this.startAlpha = this.smoke.phase
        this.endAlpha = this.smoke.intensity
        this.fadeInDuration = this.smoke.spawnDelayMs
        this.fadeOutDuration = this.smoke.baseDurationMs
        this.alphaThreshold = this.smoke.intensityRate
    }

    private fun resetState() {
        this.posX = 0f
        this.velocityX = 0f
        this.posY = 0f
        this.velocityY = 0f
        this.accelerationY = 0f
    }

    private fun updateVelocityX() {
        val fps = this.smoke.fps
        this.velocityX = this.offsetX + this.smoke.windForce / fps
    }

    private fun updateVelocityY() {
        val fps = this.smoke.fps
        // Adds a constant per-frame drift toward decreasing y, with acceleration in the same
        // direction. At 30 fps this gives offsetY - 0.18 per frame, and about -0.00022 is added
        // each frame.
        this.velocityY = this.offsetY - 5.4f / fps
        this.accelerationY = -0.2f / (fps * fps)
    }

    private fun updateTimeState(currentTime: Long) {
        var endAlpha: Float
        var stateDurationMs: Long
        val alphaStep: Float
        if (currentTime == -1L) {
            Log2.logSevere("updateTimeState(), currentMs is undefined")
            return
        }
        val age = currentTime - startTime
        val intensityRate = smoke.intensityRate
        // Parameters are copied again only when the Smoke's rate rises above the stored one. A
        // drop keeps the old values.
        if (intensityRate > alphaThreshold) {
            copySmokeParams()
        }
        val frameMs = smoke.frameMs
        if (age <= fadeInDuration) {
            endAlpha = this.endAlpha
            // Example: startAlpha 0, endAlpha 1, fadeIn 3000 ms and frameMs 33 give 3000/33 ≈ 91
            // frames and a step of ≈0.011. At age 1500 ms, alpha ≈ 0.011·1500/33 ≈ 0.5.
            alphaStep = (endAlpha - startAlpha) / (fadeInDuration.toFloat() / frameMs)
            endAlpha = startAlpha + alphaStep * age / frameMs
            stateDurationMs = fadeInDuration
        } else {
            // The hold ends fadeOutDuration ms after start, not after the fade-in ends.
            if (age <= fadeOutDuration) {
                endAlpha = this.endAlpha
                stateDurationMs = fadeOutDuration
                alphaStep = 0f
            } else {
                // This large duration keeps advance from recomputing, so the fade continues by
                // alphaStep alone.
                stateDurationMs = 1000000
                // The fade loses alphaThreshold per second. Example: 0.2 at frameMs 33 gives ≈
                // -0.0066 per frame, so a puff at alpha 1 needs about 151 frames to reach 0.
                alphaStep = -alphaThreshold / (1000.0f / frameMs)
                endAlpha = this.endAlpha + alphaStep * (age - fadeOutDuration) / frameMs
            }
        }
        alpha = endAlpha
        this.alphaStep = alphaStep
        this.stateDurationMs = stateDurationMs
    }

    fun finish() {
        this.dob.isVisible = false
        this.finished = true
    }

    fun isFinished(): Boolean {
        return this.finished
    }

    fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    fun removeFromParent() {
        this.smoke.getContainer().removeChild(this.dob)
    }

    fun advance(currentTime: Long) {
        // Both sides measure from startTime, so recomputation happens at each phase boundary
        // measured from the puff's birth.
        if (currentTime - this.startTime >= this.stateDurationMs) {
            updateTimeState(currentTime)
        }
        alpha += this.alphaStep
        // A finished puff is hidden and its position is no longer moved.
        if (this.alpha < 0.0f) {
            finish()
            return
        }
        this.dob.alpha = this.alpha

        posX += velocityX
        velocityY += accelerationY
        posY += velocityY
        dob.x = posX
        dob.y = posY

        val scale = this.dob.scale + this.scaleStep
        this.dob.scale = scale
        this.dob.rotation += this.rotationStep
    }

    fun handleSmokeChange(currentTime: Long) {
        if (currentTime == -1L) {
            Log2.logSevere("handleSmokeChange(), currentMs is undefined")
        }
        updateTimeState(currentTime)
        updateVelocityX()
        // The scale step only ever grows here. A lower scaleSpeed leaves the existing growth rate
        // unchanged.
        val scale = this.smoke.scaleSpeed / this.smoke.fps
        if (scale > this.scaleStep) {
            this.scaleStep = scale
        }
    }

    fun start(currentTime: Long) {
        this.startTime = currentTime
        this.stateDurationMs = 0
        copySmokeParams()
        this.alpha = 1f
        this.alphaStep = 0f
        resetState()
        val offset = this.smoke.offset
        val parent = this.smoke.getContainer()
        // When the container is a different object, the Smoke's origin is converted into container
        // coordinates through the shared offset point, which is changed in place. Otherwise the
        // puff starts at 0,0.
        if (this.smoke != parent) {
            offset.x = 0f
            offset.y = 0f
            this.smoke.localToGlobal(offset, offset)
            parent.globalToLocal(offset, offset)
            this.posX = offset.x
            this.posY = offset.y
        }
        val fps = this.smoke.fps
        val wind = smoke.windSpeed
        // The random velocity spread is split by the angle of the vector (wind, 5). With wind 0,
        // xRange is speedScale and yRange is 0. With wind 5, both are about 0.71·speedScale.
        val distance = sqrt((wind * wind + 5 * 5).toDouble()).toFloat()
        val speedScale = smoke.speedScale
        val xRange = 5 * speedScale / distance
        val yRange = speedScale * wind / distance
        this.offsetX = randomBetween(-xRange, xRange) / fps
        this.offsetY = randomBetween(-yRange, yRange) / fps
        this.offsetX += smoke.sway / fps
        this.offsetY += smoke.angle / fps
        updateVelocityX()
        updateVelocityY()
        this.rotationStep =
            (if (this.smoke.useWind) randomBetween(-PI.toFloat() / 4.0f, PI.toFloat() / 4.0f)
            else 0.0f) / fps
        this.dob.rotation = 0.0f
        // The size is drawn from the upper half of puffSizeRange, between its center and its end.
        this.scale = randomBetween(smoke.puffSizeRange.center, smoke.puffSizeRange.end)
        this.dob.scaleX = this.scale
        this.dob.scaleY = this.scale
        this.scaleStep = smoke.scaleSpeed / fps
        this.dob.isVisible = true

        // Because stateDurationMs is 0, this first advance runs updateTimeState and replaces the
        // alpha of 1 set above.
        advance(startTime)
    }

    companion object {
        private fun randomBetween(start: Float, end: Float): Float {
            return Random.nextFloat() * (end - start) + start
        }
    }
}
