package app

import app.ui.scheme.BaseLandscapeView
import observable.LandscapeContext
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The window's landscape on the HUD screen: the container that shows it, with the container's
 * context, the landscape now in it and that landscape's view and info.
 */
class WindowLandscape(val view: BaseLandscapeView, val container: LandscapeContainer, val renderer: MpPixiRenderer) {
    val landscapeHolder: LandscapeContainer
        get() = container

    val landscapeContext: LandscapeContext
        get() = container.context

    val model: LandscapeContext
        get() = container.context

    val landscape: Landscape
        get() = container.getLandscape()

    val viewController: LandscapeView
        get() = landscape.view

    val viewInfo: LandscapeInfo
        get() = landscape.requireInfo()

    fun getLandscapeContainer(): LandscapeContainer = container

    /**
     * Shows the landscape that the preload loaded.
     */
    fun applyPreloadResult(landscape: Landscape) {
        container.setLandscape(landscape)
    }

    /**
     * Holds nothing of its own: the container goes with the screen's children.
     */
    fun dispose() {
    }
}
