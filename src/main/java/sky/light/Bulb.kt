/*
 * Bulb tints one garland light and refreshes its brightness from the clock held by its BulbGroup.
 * The constructor tints the glow child with the group's contrast and starts the bulb filled with
 * its color at level 0. Each advance call reads the group's time, phase, speed, threshold and
 * intensity, so the group must set these before it drives its bulbs.
 */
package sky.light

import color.ColorTransform
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite

/**
 * A single garland light point.
 */
class Bulb(
    private val host: BulbGroup,
    private val dob: DisplayObject,
    private val color: Int
) {
    /**
     * NaN marks a bulb that has never been advanced, so the first advance call always recomputes
     * its brightness.
     */
    private var timer = Float.NaN
    private var bulb: DisplayObject? = null
    private var glow: DisplayObject? = null
    /**
     * A random offset added to the wave, so bulbs sharing one clock do not all pulse together.
     */
    private var phaseOffset = 0f

    init {
        if (dob is DisplayContainer) {
            dob.isInteractive = false
            this.bulb = dob.getChildByNameOrNull("bulb")
            glow = dob.getChildByNameOrNull("glow")?.also {
                ColorTransform.fillColor(it.requestColorTransform(), 0xffffff, 0, host.contrast)
                it.applyColorTransform()
            }
        }
        if (dob is TextureSprite) {
            dob.setSizeMode(1)
        }
        ColorTransform.fillColor(dob.requestColorTransform(), color, 0, 0f)
        dob.applyColorTransform()

        phaseOffset = RandomSource.nextFloat()
    }

    fun setScale(scale: Float) {
        dob.scaleX = scale
        dob.scaleY = scale
    }

    fun advance() {
        // The timer gates refreshes: speed 1 recomputes on every call, and speed 0.5 recomputes on
        // every second call.
        if (!timer.isNaN()) {
            timer += host.speed
            if (timer < 1f) return
        }
        timer = 0f
        val base = host.time.toDouble() / host.phase + phaseOffset
        // This is a triangle wave running from 1 down to 0 and back to 1 once per phase. For
        // example, a fraction of 0.25 gives |0.5-1| = 0.5. When time is 0 the wave is forced to 1,
        // which gives a steady full light.
        val wave = kotlin.math.abs((base % 1.0) * 2 - 1).toFloat().let { if (host.time == 0L) 1f else it }
        val alpha = if (wave < host.threshold) {
            0f
        } else {
            // Brightness above the threshold is stretched to reach intensity at wave 1. With
            // threshold 0.5 and wave 0.75, alpha is 0.5 × intensity.
            host.intensity * (wave - host.threshold) / (1 - host.threshold)
        }
        ColorTransform.fillColor(dob.requestColorTransform(), color, 0, alpha)
        dob.applyColorTransform()
    }
}
