/*
 * Places, scales, rotates and tints a lazily built Moon in a classic sky, recomputing everything
 * in doValidate after invalidate. Sky model deltas and the content becoming visible call
 * invalidate, and updateMoon then reads the sky model and the moment's astronomy state. An
 * overcast sky or a bright sky at the moon's height hides the moon.
 */
package celestial

import color.ColorPicker
import color.SunlightSample
import color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.PointF2
import sky.ClassicSky
import yo.lib.mp.gl.landscape.sky.SkyObject
import app.theme.SkyModelDelta
import kotlin.math.PI
import kotlin.math.abs

class MoonBox(sky: ClassicSky): SkyObject(sky) {
    private var brightness = 0f
    /**
     * Built on first access of moon; the cast throws if the sky is not a ClassicSky.
     */
    private val moonLazy = lazy {
        Moon((this.sky as ClassicSky).atlas)
    }

    init {
        name = "moonBox"
    }

    private val scratchPoint = SunlightSample()
    private val position = PointF2()

    private fun getMoonAlpha(): Float {
        val moonElevation = skyModel.getMoonElevation()
        val y = skyModel.computeHorizonY(moonElevation.toDouble())
        val brightness = ColorPicker.brightness(skyModel.getAlphaColor(y))
        // Linear fade by sky brightness at the moon's horizon height: below 0.05 gives 1, 0.6 or
        // more gives 0, and 0.325 gives 1 - 0.275 / 0.55 = 0.5.
        return if (brightness < 0.05f) 1f else if (brightness >= 0.6f) 0f else 1 - (brightness - 0.05f) / 0.55f
    }

    private fun updateMoon() {
        val visible = !skyModel.isOvercast()
        if (!visible) {
            moon.isVisible = visible
            return
        }
        brightness = getMoonAlpha()
        val moonVisible = brightness > 0f
        moon.isVisible = moonVisible
        if (!moonVisible) {
            return
        }
        skyModel.getMoonPosition(position)
        moon.x = position.x
        moon.y = position.y
        var scale = skyModel.getBrightnessScaled()/64f;
        // Writes the scale only when it has moved by more than 0.005.
        if (abs(moon.scaleX - scale) > 0.005) {
            moon.scaleX = scale;
            moon.scaleY = scale;
        }
        moon.applyColor(skyModel.getSunColorIndex())
        moon.updateShadowFrame(context.momentModel.astro.sunMoonState.moonPhase.toFloat())
        
        val info = checkNotNull(skyModel.momentModel.location.info)
        val isNorth = !(info.earthPosition.latitude < 0.0)
        // Converted to radians two lines below: a moonAngle of 0 gives -90 degrees, which is a
        // shadow rotation of -PI/2.
        val angle = (-context.momentModel.astro.sunMoonState.moonAngle - 90).toFloat()
        // South of the equator the whole moon is turned by 180 degrees.
        moon.rotation = if (isNorth) 0f else PI.toFloat()
        moon.setShadowRotation((angle * PI / 180).toFloat())

        val ratio = skyModel.getGradientCache().requireAlphaColor(moon.y, scratchPoint)
        var color = 0
        if (ratio.alpha > 0) {
            color = ColorTransform.withAlpha(ratio.color, ratio.alpha)
        }
        // checkNotNull throws if the box is not on a stage. The stage's v is filled with white,
        // mixed toward the sampled horizon colour by brightness, and assigned to the body sprite.
        val t = checkNotNull(stage).v;
        ColorTransform.fillColor(t, 0xffffff, color, brightness)
        moon.bodySprite.colorTransform = t
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        // Only full deltas or context changes move the moon; other sky changes are ignored.
        if (!delta.all && delta.contextDelta == null) {
            return
        }
        invalidate()
    }

    override fun doContentVisible(value: Boolean) {
        if (!value) {
            return
        }
        addChild(moon)
        invalidate()
    }

    override fun doValidate() {
        updateMoon()
    }

    val moon: Moon get() = moonLazy.value

    companion object
}
