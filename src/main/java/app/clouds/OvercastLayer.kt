/*
 * Draws an overcast cloud sheet over the sky during the overcast transition, plus a solid quad
 * below it when the model reports extra height. Deltas received while the content is visible, and
 * the content becoming visible, call updateOvercast. It reads the transition phase, shows or hides
 * the sheet and invalidates. doValidate sizes the sheet, offsets its two layers by the sky phase,
 * and tints them with the day and night colors mixed with a lightness-clamped cloud light. The
 * tint alpha scales with the phase. The sheet's two gradient points are rewritten only when the
 * fade or the background color has changed.
 */
package app.clouds

import color.ColorConverter
import color.ColorPicker
import color.HslColor
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.MpTexture
import app.diagnostics.CrashReporter
import renderers.DrawableFactory
import app.theme.SkyModelDelta
import gradient.GradientControlPoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class OvercastLayer(sky: Sky, overcastTexture: MpTexture) : SkyObject(sky) {
    private val overcastSprite: CloudSheet = DrawableFactory.createPlainDrawable(overcastTexture)
    private val background = ColorQuad()
    private var topColor: Int = 0
    private var bottomColor: Int = 0

    init {
        overcastSprite.stepTo(topColor)
        overcastSprite.playAt(bottomColor)
        overcastSprite.setGradient(overcastSprite.createDefaultGradient())
        // The sheet starts hidden and not playing; updateOvercast and doContentPlay turn these on.
        overcastSprite.isVisible = false
        overcastSprite.isPlay = false
        addChild(overcastSprite)
    }

    private fun positionClouds(dx: Float, dy: Float) {
        // Layer 1 moves opposite to layer 0 with state-dependent factors. Example: dx 1 and dy 0.5
        // give layer 1 an offset of -4.5 and -2.625 for mostlyCloudy, or -9 and -1.5 otherwise.
        overcastSprite.setOffset(0, (dx * 1.5f), (dy * 1.5f))
        var dx2: Float
        var dy2: Float
        val value = sky.model.weather.sky.clouds.value
        if (value == "mostlyCloudy") {
            dx2 = dx * 1.5f * 3f
            dy2 = dy * 1.5f * 3.5f
        } else {
            dx2 = dx * 1.5f * 6f
            dy2 = dy * 1.5f * 2f
        }

        overcastSprite.setOffset(1, -dx2, -dy2)
    }

    /**
     * Stays 1 until the first updateOvercast reads the model.
     */
    private var overcastPhase = 1f

    private fun updateOvercast() {
        overcastPhase = sky.model.weather.sky.overcastTransitionPhase
        // Only an exact zero hides the sheet; the sheet also needs the layer itself visible.
        val visible = overcastPhase != 0f
        overcastSprite.isVisible = isVisible && visible
        if (visible) {
            invalidate()
        } else {
            // A hidden sheet triggers no validation, so the background quad is removed here
            // directly.
            DisplayUtils.toggleChild(this, background, false)
        }
    }

    override fun onSkyModelDelta(delta: DeltaEvent) {
        // Deltas arriving while hidden are dropped; doContentVisible catches up on showing.
        if (!isContentVisible) return
        val d = delta.delta as SkyModelDelta
        val cd = d.contextDelta
        if (d.all || cd != null && (cd.sky || cd.weather || cd.color)) {
            updateOvercast()
        }
    }

    /**
     * These cache the last fade and background color so the gradient is rebuilt only on change.
     */
    private var lastBrightness = 0f
    private var lastColor: Int = 0

    override fun doValidate() {
        // The quad is used only while the sheet shows and sunAngleOverrideValue is a number.
        val extraEnabled = overcastSprite.isVisible && !skyModel.sunAngleOverrideValue.isNaN()
        DisplayUtils.toggleChild(this, background, extraEnabled)
        if (extraEnabled) {
            // Fills the area below the layer when the sky extends past its height
            val extra = ((skyModel.sunAngleOverrideValue - skyModel.height) * skyModel.scaleValue).toInt()

            // A negative extra is reported and the quad keeps its previous geometry. Example:
            // override 120, height 100 and scale 2 give extra 40.
            when {
                extra < 0 -> {
                    CrashReporter.recordException(IllegalStateException("extraHeight < 0"))
                }
                else -> {
                    background.setColor(sky.colors.background)
                    background.x = 0f
                    background.y = height.roundToInt().toFloat()
                    background.width = width
                    background.height = extra.toFloat()
                }
            }
        }

        // When the sheet is hidden, the coloring and gradient work below is skipped.
        if (!overcastSprite.isVisible) return
        val skyModel = skyModel
        topColor = skyModel.dayColor
        bottomColor = skyModel.nightColor
        // The added 1 before truncation covers fractional sizes; a width of 99.6 becomes 100.
        overcastSprite.setSize((width + 1f).toInt(), (height + 1f).toInt())
        var phase = sky.phase
        // A NaN phase is treated as 0, so both layer offsets become zero rather than NaN.
        if (phase.isNaN()) {
            phase = 0f
        }

        // The vertical offset is half the phase, so the layers move smoothly
        // between frames.
        positionClouds(phase, 0.5f * phase)

        var lightColor = sky.lights.cloudColor
        // coverAlpha ranges from 0.8 to 1 and serves as the upper lightness bound.
        val coverAlpha = 0.8f + skyModel.whiteAlpha * 0.2f
        val smin = skyModel.sunSize
        // Keep the light's lightness between the model's minimum and the cover alpha
        if (smin != 0f || coverAlpha != 1f) {
            // The color is converted into the shared clampRange. Example: lightness 0.95 with
            // coverAlpha 0.9 becomes 0.9.
            ColorConverter.toHsl(lightColor, clampRange)
            if (clampRange.l < smin) {
                clampRange.l = smin
            }

            if (clampRange.l > coverAlpha) {
                clampRange.l = coverAlpha
            }
            lightColor = ColorConverter.toInt(clampRange)
        }

        // These locals shadow the fields, which keep the unmixed day and night colors.
        val topColor = ColorPicker.mix(topColor, lightColor)
        val bottomColor = ColorPicker.mix(bottomColor, lightColor)
        // Phase is clamped to 0..1; the top layer gets 0.9 of it.
        val alpha = min(1f, max(0f, overcastPhase))
        overcastSprite.setTopLayerColor(topColor, 0.9f * alpha)
        overcastSprite.setBottomLayerColor(bottomColor, 1f * alpha)

        val overcastGradient: ArrayList<GradientControlPoint> = overcastSprite.coverGradient
        val weatherColor = sky.colors.background
        val fade = sky.colors.getFade(500f)
        // Gradient point 0 sits at the fade position with opacity 204, and point 1 sits at the end
        // with 255.
        if (abs(lastBrightness - fade) > 0.01f || this.lastColor != weatherColor) {
            lastBrightness = fade
            lastColor = weatherColor

            val overcastGradient1 = overcastGradient[0]
            overcastGradient1.setColor(weatherColor)
            overcastGradient1.setOpacity(204f)
            overcastGradient1.setPosition(fade)

            val overcastGradient2 = overcastGradient[1]
            overcastGradient2.setColor(weatherColor)
            overcastGradient2.setOpacity(255f)
            overcastGradient2.setPosition(1f)
            // The sheet is told after both points are edited.
            overcastSprite.invalidateGradient()
        }
    }

    override fun doContentPlay(playing: Boolean) {
        overcastSprite.isPlay = playing
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) {
            return
        }
        updateOvercast()
    }


    /**
     * One HslColor is reused by every validation rather than allocated per call.
     */
    private val clampRange = HslColor()
}
