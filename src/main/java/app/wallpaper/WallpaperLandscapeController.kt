/*
 * Configures the landscape shown on the wallpaper and pans it horizontally as the home screen
 * scrolls. The init block fixes the context's name, mode and detail level, and enables the com
 * feature except in debug builds; later, the option value replaces that setting on the landscape
 * thread. Each offset change and each options pass recomputes the pan ratio and requests a redraw.
 */
package app.wallpaper

import yo.wallpaper2.WallpaperOptions as WallpaperSettings
import platform.BuildFlags
import yo.wallpaper2.WallpaperOptions
import observable.LandscapeContext
import app.sound.SoundController
import yo.lib.mp.gl.landscape.core.BaseLandscapeController
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.wallpaper.Wallpaper

class WallpaperLandscapeController(
    private val engine: Wallpaper.WallpaperEngine,
    host: LandscapeContainer,
    context: LandscapeContext,
) : BaseLandscapeController(host, context) {

    private var offset = 0f

    init {
        context.name = "Wallpaper"
        // 4: the landscape cropped to fill the screen.
        context.mode = 4
        context.detailLevel = 4
        context.setComEnabled(!BuildFlags.isDebug)
    }

    override fun attach(landscape: Landscape) {
        super.attach(landscape)
        nest.name = "Wallpaper"
    }

    override fun onBeforeOpen() {
        setOffset(engine.scrollOffset)
    }

    /**
     * The option is read on the calling thread, then applied on the landscape's own thread
     * together with a fresh pan.
     */
    override fun onPrepareOptions() {
        val showCom = WallpaperSettings.showComOption.isEnabled()
        val controller = nest.threadController
        controller.post {
            nest.getContext().setComEnabled(showCom)
            applyPivotOffset()
        }
    }

    fun setOffset(value: Float) {
        this.offset = value
        applyPivotOffset()
    }

    // Pans the landscape between its pivot and the right edge following the wallpaper scroll offset
    private fun applyPivotOffset() {
        val landscape = nest.getLandscape()
        val manifest = landscape.requireInfo().manifest
        val view = manifest.getOrientationInfo(1)

        var f = if (view != null) {
            view.pivot.x / view.undisclosedSize.x
        } else {
            0.5f
        }

        if (!WallpaperOptions.isCentered) {
            f = 0.0f
        }

        val scrollOffset = offset
        var value = scrollOffset
        if (WallpaperOptions.isDarkGlass) {
            value = 0.0f
        }

        // f is where the pivot sits across the image width, and the offset blends from there to 1.
        // Example: pivot.x 300 of width 1000 gives f 0.3, and offset 0.5 gives 0.3 + 0.5 × 0.7 =
        // 0.65; offset 0 yields 0.3 and offset 1 yields 1.
        val panRatio = f + value * (1 - f)

        if (landscape.hasView()) {
            landscape.view.setXPanRatio(panRatio)
        }

        engine.glSurfaceView.requestRender()
    }

    override val soundController: SoundController
        get() = engine.controller.soundController
}
