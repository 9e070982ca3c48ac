package app.wallpaper

import device.DeviceInfo
import app.renderer.GlRenderer
import rs.lib.mp.event.EventListener
import waitscreen.WaitScreenController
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

    val stage
        get() = renderer.getStage()

    private fun updateScreenSize() {
        val stage = checkNotNull(this.stage)
        screen.setSize(stage.getWidth(), stage.getHeight())
        screen.apply()
    }

    fun destroy() {
        if (renderer.isInitialized()) {
            // Popup and wait screen exist only once the renderer has initialized.
            stage.getUiManager().getPopup()?.dispose()
            waitScreenController.dispose()
        }
        // screen is lateinit, so it is touched only after onLandscapeLoaded has set it.
        if (screenAdded) {
            screen.dispose()
            stage.onResize.remove(screenSizeListener)
        }
        renderer.release()
    }

    fun onLandscapeLoaded(landscape: Landscape) {
        screenAdded = true
        val stage = this.stage
        val screen =
                if (DeviceInfo.instance.isWide()) {
                    WideWallpaperController(engine)
                } else {
                    CompactWallpaperController(engine)
                }
        this.screen = screen
        // Index 0 puts the screen beneath other stage children, such as the wait screen.
        stage.addChildAt(screen, 0)
        screen.attachLandscape(landscape)
        // Sizes the screen once now, since the resize listener only fires on later changes.
        updateScreenSize()
        stage.onResize.add(screenSizeListener)
    }

    fun showWaitScreen() {
        this.waitScreenController = WaitScreenController(renderer)
        waitScreenController.name = "Wallpaper"
    }
}
