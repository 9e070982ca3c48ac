/*
 * Positions, scales and tints a lazily built Sun sprite in the sky, redrawing in doValidate after
 * invalidate. updateSun shows the sprite only while the sky model reports night. It then places
 * the sprite, sizes the whole sprite from the warp offset and the crown from the sun's
 * declination, and tints both layers from the ambient colour and the gradient colour at the sun's
 * height.
 */
package celestial

import color.ColorPicker
import color.SunlightSample
import color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.PointF2
import sky.ClassicSky
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject
import app.theme.HumidityCurveConfig
import app.theme.SkyModel
import app.theme.SkyModelDelta
import kotlin.math.abs

class SunBox(sky: Sky) : SkyObject(sky) {
    /**
     * The name is set only when the sprite is first built; the cast throws if the sky is not a
     * ClassicSky.
     */
    private val sunLazy = lazy {
        name = "SunBox"
        Sun((sky as ClassicSky).atlas)
    }

    private val scratchPoint = SunlightSample()
    private val position = PointF2()

    private fun updateSun() {
        val model = skyModel
        val isNight = model.isNight()
        sunSprite.isVisible = isNight
        if (!isNight) {
            return
        }
        val position = model.getSunPosition(position)
        sunSprite.x = position.x
        sunSprite.y = position.y

        // Whole-sprite scale follows the warp offset, so 33 gives 0.5; changes of 0.01 or less are
        // not written.
        var scale = model.getWarpOffset() / 66f
        if (abs(sunSprite.scaleX - scale) > 0.01) {
            sunSprite.scaleX = scale
            sunSprite.scaleY = scale
        }
        updateSunScale()
        updateLight()
    }

    private val scaleCurve = HumidityCurveConfig()
    private fun updateSunScale() {
        val declination = context.momentModel.astro.sunMoonState.sun.declination
        val crown = sunSprite.crown
        val intensity = 0.6f
        val summerLandIntensityCurveFactor = 2
        // Crown scale is the curve value times 0.6 times 2, so a curve value of 0.5 gives 0.6.
        val scale = (scaleCurve.interpolate(declination.toFloat()) as Float) * intensity * summerLandIntensityCurveFactor
        crown.scaleX = scale
        crown.scaleY = scale
    }


    private fun updateLight() {
        val model = skyModel
        val ambientColor = model.getAmbientColor()
        val position = model.getSunPosition(position)
        val y = position.y
        // Samples the gradient at the sun's y; zero alpha yields colour 0 instead of a transparent
        // colour.
        val colorRatio = skyModel.getGradientCache().requireAlphaColor(y, scratchPoint)
        val ratio = colorRatio.alpha
        val color = if (ratio == 0f) 0 else ColorTransform.withAlpha(colorRatio.color, ratio)
        val t = checkNotNull(stage).v;
        ColorTransform.tint(t, ambientColor, color)
        sunSprite.moonBack.colorTransform = t
        sunSprite.crown.colorTransform = t

        // The back layer keeps at least 0.1 alpha: a white alpha of 0.5 gives 0.1 + 0.4 = 0.5,
        // while the crown fades fully with white alpha.
        sunSprite.moonBack.alpha = 0.1f + 0.8f * model.getWhiteAlpha()
        sunSprite.crown.alpha = model.getWhiteAlpha()
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        // Full, context and size changes redraw; any other delta is ignored.
        if (!delta.all && delta.contextDelta == null && !delta.size) return
        invalidate()
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) return
        // The parent check keeps repeated visibility changes from adding the sprite again.
        if (sunSprite.parent == null) {
            addChild(sunSprite)
        }
        invalidate()
    }

    override fun doValidate() {
        updateSun()
    }

    val sunSprite: Sun get() = sunLazy.value
}
