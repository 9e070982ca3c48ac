/*
 * Owns the wallpaper's rendering objects: the engine and GL renderer given at construction, the
 * wait screen shown during preload, and the landscape screen created once the landscape loads.
 * onLandscapeLoaded picks a wide layout on tablets and a compact one otherwise, and keeps it sized
 * to the stage through a size listener. destroy tears these down and disposes the renderer last.
 */
package app.wallpaper

import app.landscape.stage.LandscapeStage
import app.state.Devices
import app.renderer.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import app.waitscreen.WaitScreenController
import yo.lib.mp.gl.landscape.core.Landscape
import yo.wallpaper.Wallpaper

class ScreenManager(engine: Wallpaper.WallpaperEngine, renderer: GlRenderer) {

    lateinit var screen: WallpaperScreen
    val engine: Wallpaper.WallpaperEngine
    val renderer: GlRenderer
    lateinit var waitScreenController: WaitScreenController

    private val screenSizeListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            updateScreenSize()
        }
    }

    private var screenAdded = false

    init {
        this.engine = engine
        this.renderer = renderer
    }

    val stage: LandscapeStage
        get() = renderer.stage as LandscapeStage

    private fun updateScreenSize() {
        val stage = this.stage
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
        screen.apply()
    }

    fun destroy() {
        if (renderer.isInitialized()) {
            stage.uiManager.popupController?.clear()
            waitScreenController.dispose()
        }
        // screenAdded guards both disposal and listener removal, because screen is lateinit and is
        // only assigned in onLandscapeLoaded.
        if (screenAdded) {
            screen.dispose()
            stage.sizeEvent.remove(screenSizeListener)
        }
        renderer.dispose()
    }

    fun onLandscapeLoaded(landscape: Landscape) {
        screenAdded = true
        val stage = this.stage
        val screen =
                if (Devices.isTablet) {
                    WideWallpaperController(engine)
                } else {
                    CompactWallpaperController(engine)
                }
        this.screen = screen
        // Index 0 places the landscape screen beneath every other stage child, such as the wait
        // screen box.
        stage.addChildAt(screen, 0)
        screen.attachLandscape(landscape)
        updateScreenSize()
        stage.sizeEvent.add(screenSizeListener)
    }

    /**
     * Shows the wait screen over the stage until the preload [task] has finished.
     */
    fun showWaitScreen(task: Task) {
        this.waitScreenController = WaitScreenController(renderer)
        waitScreenController.name = "Wallpaper"
        stage.addChild(waitScreenController.box)
        waitScreenController.start(task)
    }
}
