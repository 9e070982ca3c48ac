/*
 * Supplies the sky mist's colour and alpha at a height in the sky from a two-stop gradient. The
 * stops are filled lazily from the landscape context's sunlight samples for 2000 and 7000. They
 * are reused until a sky or full context change clears the computed flag, which also marks the sky
 * model's colours as changed. Heights are clamped to 0..skyHeight and scaled to the gradient's
 * 0..255 range. The context listener added at construction stays registered until dispose is
 * called.
 */
package app.theme

import color.SunlightSample
import app.common.Log2
import gradient.GradientControlPoint
import gradient.GradientUtils
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

class SkyMistCover(private val skyModel: SkyModel) {
    /**
     * Only deltas flagged all or sky trigger a refill; other context changes keep the cached
     * stops.
     */
    private val contextListener = EventListener<DeltaEvent> { event ->
        val delta = (event as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.sky) {
            invalidate()
        }
    }
    private var computed = false

    /**
     * Generated gradient points.
     */
    private val gradientPoints: ArrayList<GradientControlPoint> =
        arrayListOf(
            GradientControlPoint(0xffffff, 0f, 0f), GradientControlPoint(0xffffff, 255f, 0f)
        )

    init {
        skyModel.landscapeContext.onChange.addListener(contextListener)
    }

    /**
     * [ratio]: 0..255
     * @param out temp color instance to prevent memory allocation
     */
    private fun findAlphaColor(ratio: Float, out: SunlightSample?): SunlightSample? {
        val points = this.getGradientPoints()
        if (points == null) {
            return null
        }
        // If interpolation finds no stop, the error is logged and findAlphaColor itself returns a
        // new white sample with zero alpha, so the caller's out instance is left untouched.
        val result = GradientUtils.interpolateAlpha(points, ratio, out)
        return run {
            if (result == null) {
                Log2.logSevere("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=$ratio, gradient array...\n$points")
                return SunlightSample(0xffffff, 0f)
            }
            result
        }
    }

    /**
     * [ratio]: 0..skyHeight
     * @param out temp instance to prevent memory allocation
     */
    fun getAlphaColor(ratio: Float, out: SunlightSample?): SunlightSample? {
        val height = skyModel.getHeight()
        val r: Float
        // The ratio is clamped, then mapped to 0..255. With height 400, ratio 100 gives 255 * 0.25
        // = 63.75, and ratio 500 is clamped to 400, giving 255.
        if (ratio < 0f) {
            r = 0f
        } else if (ratio > height) {
            r = height
        } else {
            r = ratio
        }
        return findAlphaColor(255f * (r / height), out)
    }

    fun getGradientPoints(): ArrayList<GradientControlPoint>? {
        if (!this.isEnabled()) {
            return null
        }
        // The two existing control points are overwritten in place, so a list returned earlier
        // stays valid and shows the new colours.
        if (!computed) {
            computed = true
            run {
                val gradient = this.gradientPoints
                val context = skyModel.landscapeContext
                context.fillSunlightColor(2000f, tmpColor)
                val point = gradient[0]
                point.color = tmpColor.color
                point.position = 0f
                point.alpha = tmpColor.alpha
                context.fillSunlightColor(7000f, tmpColor)
                val point_2 = gradient[1]
                point_2.color = tmpColor.color
                point_2.position = 255f
                point_2.alpha = tmpColor.alpha
            }
        }
        return gradientPoints
    }

    private val tmpColor = SunlightSample()

    fun invalidate() {
        computed = false
        this.skyModel.markColorsChanged()
    }

    private fun isEnabled(): Boolean {
        return true
    }

    fun dispose() {
        skyModel.landscapeContext.onChange.removeListener(contextListener)
    }

    /**
     * The mist's colour and share at [y] (0..skyHeight): [requireAlphaColor].
     */
    fun sample(y: Float, out: SunlightSample?): SunlightSample = requireAlphaColor(y, out)

    /**
     * getAlphaColor returns null only when getGradientPoints does, which needs isEnabled to be
     * false; as shown, isEnabled always returns true.
     */
    fun requireAlphaColor(ratio: Float, out: SunlightSample?): SunlightSample {
        return checkNotNull(getAlphaColor(ratio, out))
    }
}
