/*
 * Fits a landscape's sky to the screen. doLayout scales it by screen density, then
 * applySkyTransform sizes it to the full screen width and down to the manifest's horizon level, or
 * the full height when that is unset. Layout skips the sizing while a screen dimension is -1 or
 * the landscape is hidden; onSizeChange resizes directly.
 */
package app.landscape.sky

import app.state.Devices
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class SkyRenderer(landscape: Landscape) : LandscapeView(landscape) {

    fun computeScale(horizonX: Float, horizonY: Float, skyRatio: Float): Float {
        return 1f
    }

    fun onSizeChange() {
        applySkyTransform()
    }

    override fun doLayout() {
        // Example: at 320 dpi the scale is 320 / 160 * 1.2 = 2.4.
        sky.setScale(Devices.getDpi() / 160f * 1.2f)
        if (landscape.getScreenWidth() == -1 || landscape.getScreenHeight() == -1) {
            return
        }
        if (!landscape.isVisible) {
            return
        }
        applySkyTransform()
    }

    private fun applySkyTransform() {
        val landscapeWidth = landscape.getScreenWidth().toFloat()
        val landscapeHeight = landscape.getScreenHeight().toFloat()
        if (landscapeWidth == -1f || landscapeHeight == -1f) {
            return
        }
        // An unset (NaN) horizon level means none is set, so the sky fills the whole viewport height.
        val horizonLevel = viewInfo.manifest.horizonLevel.takeIf { !it.isNaN() } ?: landscapeHeight
        val sky = sky
        // Sizes are given in unscaled sky units
        val scale = sky.getScaleValue()
        sky.setOffset(0f, 0f)
        sky.setSize(landscapeWidth / scale, horizonLevel / scale)
        sky.setElevationOverride(landscapeWidth / scale)
    }
}
