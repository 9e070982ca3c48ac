/*
 * Draws a sun glow sprite for a landscape view, refreshed by updateGlow once when added to the
 * stage and on every sky change while there. updateGlow hides the glow unless the sky reports
 * night and the view fits to screen. It then measures how much of the sun is uncovered in global
 * coordinates. Alpha comes from elevation, coverage, overcast and white alpha, size from
 * elevation, and colour from the ambient colour dimmed by overcast, mixed with a fixed temperature
 * colour.
 */
package celestial

import color.ColorConverter
import color.ColorTransform
import color.HslColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureSprite
import app.util.FloatMath
import yo.lib.mp.gl.landscape.core.LandscapeView
import app.theme.CloudCoverCurveConfig
import app.theme.UvCurveConfig

class SunGlow(private val landscapeView: LandscapeView) : DisplayContainer() {

    private val glowSprite: TextureSprite
    private val tmpColor = HslColor()
    private val tmpPoint = PointF2()

    init {
        val atlas = landscapeView.skyPart.skyView.atlas
        val glowSprite = TextureSprite(atlas.findRegion("glow"))
        glowSprite.pivotX = glowSprite.width / 2
        glowSprite.pivotY = glowSprite.height / 2
        glowSprite.isVisible = false  // will be set visible in updateGlow()
        addChild(glowSprite)

        this.glowSprite = glowSprite
    }

    private val alphaCurve = CloudCoverCurveConfig()
    private val sizeCurve = UvCurveConfig()
    private fun updateGlow() {
        val stage = checkNotNull(stage)
        val ctx = landscapeView.context
        val skyOb = landscapeView
        val skyModel = skyOb.sky
        val night = skyModel.isNight()
        // When night is false this yields false, so the glow shows only when both night and
        // fitToScreen are true.
        val fitToScreen = if (night) skyOb.fitToScreen else night
        if (!fitToScreen) {
            glowSprite.isVisible = false
            return
        }
        skyModel.getScaledSunPosition(tmpPoint)
        // Coverage is measured in global coordinates, so the point is converted out here and back
        // to local after getCoverage for placing the sprite; dy is half the scaled warp offset.
        landscapeView.container.localToGlobal(tmpPoint, tmpPoint)
        val dy = skyModel.getWarpOffset() * skyModel.getScaleValue() / 2f
        val globalDy = distanceLocalToGlobal(dy)
        val horizonY = skyOb.getCoverage(tmpPoint.x, tmpPoint.y, globalDy)
        val sunColorTransformIntence = horizonY * skyModel.getBrightness()
        val visible = sunColorTransformIntence > 0
        landscapeView.container.globalToLocal(tmpPoint, tmpPoint)
        val contextX = tmpPoint.x
        val contextY = tmpPoint.y
        val overcastPhase = ctx.weather.sky.overcastTransitionPhase
        // A fully overcast transition, with phase exactly 1, hides the glow.
        val glowVisible = visible && overcastPhase != 1.0f
        glowSprite.isVisible = glowVisible
        if (!glowVisible) {
            return
        }
        val elevation = skyModel.getSunElevation()
        val scale = glowScale(sunColorTransformIntence)
        val sunGlowColor = ColorTransform.colorForTemperature(4500f)
        // This is the top byte of the temperature colour; a nonzero byte is mapped from the 180 to
        // 255 range onto 1 to 0, so a byte of 180 keeps full alpha.
        val glowColorAlpha = (sunGlowColor shr 24 and 0xff).toFloat()
        val sunGlowTransformAlpha = if (glowColorAlpha > 0) {
            FloatMath.mapRange(glowColorAlpha, 180f, 255f, 1f, 0f)
        } else {
            1f
        }
        var alpha = (alphaCurve.interpolate(elevation) as Float) * 0.8f * scale * sunGlowTransformAlpha
        // Overcast fades the glow twice as fast: a phase of 0.25 halves alpha, and 0.5 or more
        // removes it.
        alpha *= 1 - kotlin.math.min(1f, 2 * overcastPhase) // reduce alpha during overcast

        // White alpha keeps a floor of 0.1, so a white alpha of 0 still leaves a tenth of the
        // alpha.
        alpha *= 0.1f + 0.9f * skyModel.getWhiteAlpha()
        val size = sizeCurve.interpolate(elevation) as Float
        val sizeFactor = 15f
        glowSprite.scaleX = skyModel.getScaleValue() * size * sizeFactor
        glowSprite.scaleY = size * skyModel.getScaleValue() * sizeFactor
        glowSprite.x = contextX
        glowSprite.y = contextY
        ColorConverter.toHsl(skyModel.getAmbientColor(), tmpColor)
        // Darkens the ambient colour with overcast; for example, a phase of 0.25 halves the
        // lightness.
        tmpColor.lightness = tmpColor.lightness * (1 - 2 * overcastPhase) // reduce brightness during overcast
        val ambientTransformColor = ColorConverter.toRgb(tmpColor)
        val t = stage.v;
        ColorTransform.fillColor(t, ambientTransformColor, sunGlowColor, alpha)
        glowSprite.colorTransform = t
    }

    override fun doStageAdded() {
        // The listener is added here and removed in doStageRemoved, so the glow updates only while
        // on stage; the immediate call draws the first state.
        landscapeView.sky.onChanged.addListener(stageListener)
        updateGlow();
    }

    override fun doStageRemoved() {
        landscapeView.sky.onChanged.removeListener(stageListener)
    }

    private var visibleFlag = true

    override fun setVisible(visible: Boolean) {
        // Repeated calls with the same value skip the base setVisible; the flag starts true.
        if (visibleFlag == visible) {
            return
        }
        visibleFlag = visible
        super.setVisible(visible)
    }

    private val stageListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            updateGlow()
        }
    }

    /**
     * Stretches coverage intensity: above 0.7 gives 1, otherwise t / 0.7, with nonzero results
     * raised to at least 0.4. So 0.35 gives 0.5, 0.14 gives 0.2 then 0.4, and 0 stays 0.
     */
    private fun glowScale(t: Float): Float {
        var t = t
        t = if (t > 0.7f) 1f else t / 0.7f
        if (t != 0f && t < 0.4f) {
            t = 0.4f
        }
        return t
    }
}
