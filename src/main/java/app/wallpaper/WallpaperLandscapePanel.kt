/*
 * A landscape panel for the wallpaper with its own style name, switched to release mode unless the
 * debug flag is set.
 */
package app.wallpaper

import app.common.DebugFlags
import app.indicator.LandscapePanel
import yo.lib.mp.gl.landscape.core.LandscapeContainer

class WallpaperLandscapePanel(landscapeNest: LandscapeContainer) : LandscapePanel(landscapeNest) {
    override fun getStyleName(): String? = "WallpaperLandscapePanel"

    companion object {}

    init {
        if (!DebugFlags.isDebug) {
            isReleaseMode = true
        }
    }
}
