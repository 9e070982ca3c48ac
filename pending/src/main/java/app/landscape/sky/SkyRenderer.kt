package app.landscape.sky

import app.state.Devices
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

class SkyRenderer(landscape: Landscape) : LandscapeView(landscape) {

    override fun computeScale(horizonX: Float, horizonY: Float, skyRatio: Float): Float {
        return 1f
    }

    override fun onSizeChange() {
        applySkyTransform()
    }

    override fun doLayout() {
        val layout = checkNotNull(viewLayout)
        // At 160 dpi the scale is 1.2; at 320 dpi it is 2.4. It is set even before the viewport
        // size is known.
        layout.getStage().getSky().setScale(Devices.getDpi() / 160f * 1.2f)
        // A viewport dimension of -1 means no size yet, so nothing is positioned.
        if (landscape.getViewportWidth() == -1f || landscape.getViewportHeight() == -1f) {
            return
        }
        if (!landscape.isVisible()) {
            return
        }
        applySkyTransform()
    }

    private fun applySkyTransform() {
        val layout = checkNotNull(viewLayout)
        val landscapeWidth = landscape.getViewportWidth()
        val landscapeHeight = landscape.getViewportHeight()
        if (landscapeWidth == -1f || landscapeHeight == -1f) {
            return
        }
        // A horizon level of -1 means none is set, so the sky fills the whole viewport height.
        val horizonLevel = viewInfo.manifest.horizonLevel.takeIf { it != -1f } ?: landscapeHeight
        val sky = checkNotNull(layout.getStage().getSky())
        // Sizes are given in unscaled sky units
        val scale = sky.scaleValue
        sky.setPosition(0f, 0f)
        sky.setSize(landscapeWidth / scale, horizonLevel / scale)
        sky.setElevationOverride(landscapeWidth / scale)
    }
}
