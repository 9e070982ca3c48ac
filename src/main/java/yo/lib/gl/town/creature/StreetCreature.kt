/*
 * Street creature that adds a jump, a positioned tap sound, and Java-named accessors for the base
 * body and speed. jump records the starting height, and tick then raises worldY along a triangle
 * profile. The rise begins after jumpDelayMs and lasts jumpAirTimeMs, after which the starting
 * height is restored. Tap sound volume falls with the square of depth relative to the street's
 * identity depth, and pan follows the creature's screen position.
 */
package yo.lib.gl.town.creature

import math.MathUtils
import app.random.RandomUtil
import yo.lib.gl.creature.Creature
import yo.lib.gl.creature.CreatureBody
import yo.lib.gl.town.street.StreetLife
import kotlin.math.abs

open class StreetCreature(val streetCreatureContext: StreetCreatureContext) :
    Creature(streetCreatureContext) {
    var isJumping = false
    /**
     * Milliseconds between the call to jump and the moment the body leaves the ground.
     */
    var jumpDelayMs = 0f
    var jumpMs = 0f
    var jumpStartWorldY = 0f
    @JvmField
    var tapSoundNames: Array<String>? = null
    var jumpMaxAltitude = 40f
    var jumpAirTimeMs = 250f
    @JvmField
    var tapVolumeFactor = 0.1f
    val streetLife: StreetLife
        get() = streetCreatureContext.streetLife

    @JvmName("requireBody")
    fun getBody(): CreatureBody = body

    @JvmName("requireSpeed")
    fun getSpeed(): Float = speed

    @JvmName("setSpeedValue")
    fun setSpeed(value: Float) {
        speed = value
    }

    @JvmName("setPreferredSpeedValue")
    fun setPreferredSpeed(value: Float) {
        preferredSpeed = value
    }

    fun jump() {
        // A jump requested while one is already running is ignored.
        if (isJumping) return
        jumpStartWorldY = worldY
        isJumping = true
        jumpMs = 0f
    }

    protected fun makeTapSound() {
        val soundPlayer = landscapeView.context.soundPlayer ?: return
        val names = tapSoundNames ?: return
        var volume: Float = tapVolumeFactor * landscapeView.context.soundManager.getVolume()
        if (!streetLife.identityVolumeZ.isNaN()) {
            // For example, an identity depth of 100 and a worldZ of 200 give a factor of 0.25;
            // nearer creatures grow louder until the clamp to 1 below.
            volume *= streetLife.identityVolumeZ * streetLife.identityVolumeZ / (worldZ * worldZ)
        }
        val soundName = RandomUtil.randomElement(names)
        // Screen x 0 maps to -1 and the view's width maps to 1; positions off screen are clamped
        // to that range.
        val pan: Float = (screenX / landscapeView.width) * 2 - 1
        val effectivePan = MathUtils.min(1f, MathUtils.max(-1f, pan))
        soundPlayer.playSound("yolib/$soundName", MathUtils.min(1f, MathUtils.max(0f, volume)), effectivePan)
    }

    override fun tick(step: Long) {
        super.tick(step)
        if (isDisposed) return

        if (isJumping) {
            jumpMs += step.toFloat()
            val dt = jumpMs - jumpDelayMs
            if (dt >= 0) {
                val fraction = dt / jumpAirTimeMs
                // Once the air time has passed, the jump ends and worldY returns exactly to its
                // start.
                if (fraction > 1) {
                    isJumping = false
                    jumpMs = 0f
                    worldY = jumpStartWorldY
                    return
                }
                // For example, fraction 0.25 gives ascent 0.25 and scale 0.5, which is 20 units up
                // at the default altitude of 40; the peak comes at fraction 0.5.
                val ascent = 0.5f - abs(fraction - 0.5f)
                val scale = 2f * ascent
                worldY = jumpStartWorldY + scale * jumpMaxAltitude
            }
        }
    }
}
