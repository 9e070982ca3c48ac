/*
 * Fades a landscape layer in and out with daylight. On attach and on model or light changes it
 * applies distance coloring, then sets alpha from the lightness of the context's air color.
 */
package yo.lib.mp.gl.landscape.parts

import app.util.FloatMath
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import color.ColorConverter
import color.HslColor

/**
 * Shows daytime colored part using *atmosphere* color.
 */
class DaylightTintPart (assetName: String, distance: Float) : LandscapePart(assetName) {
    private val tint = HslColor()

    init {
        this.distance = distance
    }

    private fun update() {
        val context = context
        val container = requireDob()
        val colorTransform = container.requestColorTransform()
        LandscapeContext.applyDistanceColor(context, colorTransform, distance)
        container.applyColorTransform()
        ColorConverter.toHsl(context.airColor, tint)
        // Lightness 0.7 maps to alpha 1 and 0.4 maps to alpha 0; e.g. 0.55 gives 0.5, and after
        // the 0.72 dim factor the alpha is 0.36.
        val cutOffAlpha = FloatMath.mapRange(tint.lightness, 0.7f, 0.4f, 1f, 0f)

        val dimAlpha = 0.72f
        container.setAlpha(cutOffAlpha * dimAlpha)

    }

    override fun doAttach() {
        update()
        (dob as DisplayContainer).setInteractive(false)
    }

    override fun doDetach() {
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.model || delta.light) {
            update()
        }
    }

}
