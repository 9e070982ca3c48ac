package app.ui.scheme

import app.hud.HudScreen

/**
 * The HUD screen as a screenshot draws it: the screen is the root, and its display mode (0 live,
 * 1 screenshot, 2 square screenshot) is set and applied before the frame is drawn.
 */
class ScreenshotStage(private val view: BaseLandscapeView) {
    val root: HudScreen
        get() = view.screen

    fun setDisplayMode(mode: Int) {
        view.screen.displayMode = mode
    }

    fun apply() {
        view.screen.apply()
    }
}
