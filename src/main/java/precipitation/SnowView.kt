/*
 * Shows a tiled snow sheet in a landscape content box when the current precipitation is snow, snow
 * with rain, or hail. The sheet is created the first time content becomes visible. From then on,
 * context changes push density, mode, wind speed and tint into it. Layout sizes the sheet to the
 * box's diagonal and centres it. Hiding content only disables the sheet, and disposal frees it
 * only if it was created.
 */
package precipitation

import color.createColorTransform
import app.common.Log2
import app.diagnostics.CrashReporter
import observable.LandscapeContext
import observable.LandscapeContextDelta
import renderers.DrawableFactory
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.landscape.core.ContentBox
import yo.lib.mp.model.weather.PrecipitationStyles
import yo.lib.mp.model.weather.part.Precipitation

class SnowView(context: LandscapeContext) : ContentBox(context) {
    private lateinit var sheet: SnowSheet2
    private val airSnowVector = createColorTransform()

    override fun doContentVisible(visible: Boolean) {
        if (!visible) {
            sheet.isEnabled = false
            return
        }
        // Built once. The enabled state set here is overridden to true a few lines below.
        if (!this::sheet.isInitialized) {
            sheet = DrawableFactory.createTiledDrawable(context.stage.landscapeTextures.snowTextureTask.requiredTexture)
            // Starts hidden; updateSnow sets visibility from the weather.
            sheet.isVisible = false
            sheet.isEnabled = isContentVisible()
            sheet.isPlay = isContentPlay()
            addChild(sheet)
        }

        updateSnow()
        sheet.isEnabled = true
    }

    override fun doDispose() {
        if (this::sheet.isInitialized) {
            if (!sheet.isDisposed) {
                sheet.dispose()
            }
        }

        super.doDispose()
    }

    override fun doLayout() {
        // The sheet's size is the box diagonal, and its origin is placed at the box centre.
        sheet.setSize(width.toInt(), height.toInt())
        sheet.x = width / 2
        sheet.y = height / 2
    }

    override fun doContentPlay(play: Boolean) {
        sheet.isPlay = play
    }

    private fun findSnowWindSpeed(): Float {
        var windSpeed = context.windSpeed
        // An unknown (NaN) wind speed is logged and replaced by 5.
        if (windSpeed.isNaN()) {
            Log2.warning("SnowView.findSnowWindSpeed(), wind speed is unknown.")
            windSpeed = 5f
        }

        return windSpeed
    }

    private fun updateColor() {
        // Only the RGB channels are copied, so the sheet's alpha keeps whatever value it already
        // has.
        context.computeColorTransform(airSnowVector, 0f, "air_snow")
        val color = sheet.color
        color[0] = airSnowVector[0]
        color[1] = airSnowVector[1]
        color[2] = airSnowVector[2]
    }

    override fun doContextChange(event: DeltaEvent) {
        val delta = event.delta as LandscapeContextDelta
        // Changes that arrive before the sheet exists are dropped; updateSnow reads the full state
        // when the sheet is first shown.
        if (!this::sheet.isInitialized) {
            return
        }
        // A weather or full change redoes everything, including colour. A light-only change just
        // retints.
        if (delta.all || delta.weather) {
            updateSnow()
        }
        else if (delta.light) {
            updateColor()
        }
    }

    private fun updateSnow() {
        val sky = context.weather.sky
        val precipitation: Precipitation = sky.precipitation
        val visible = precipitation.isSnow || precipitation.isSnowAndRain || precipitation.isHail
        sheet.isVisible = visible
        if (!visible) return
        var intensity: String? = precipitation.intensity
        // Both null and "unknown" fall back to "regular".
        if (intensity == null) {
            Log2.warning("Snow intensity is missing")
            intensity = "regular"
        }
        if (intensity == "unknown") intensity = "regular"
        // An intensity missing from SNOW_DENSITIES is reported and replaced by the density for
        // "regular". If that entry is also absent, checkNotNull throws.
        var density = PrecipitationStyles.SNOW_DENSITIES[intensity]
        if (density == null) {
            val message = "Unexpected intensity, intensity=" + intensity
            CrashReporter.report(IllegalStateException(message))
            intensity = "regular"
            density = checkNotNull(PrecipitationStyles.SNOW_DENSITIES[intensity])
        }
        // A NaN entry in the table is logged and replaced by 0.5.
        if (density.isNaN()) {
            Log2.warning("SnowBox.update(), invalid intensity. intensity = \"" + intensity + "\"")
            density = 0.5f
        }
        // These setters redraw only on a changed value, so repeating the same weather does not
        // redraw.
        sheet.density = density
        sheet.mode = precipitation.mode
        val windSpeed = findSnowWindSpeed()
        sheet.windSpeed = windSpeed
        updateColor()
    }
}
