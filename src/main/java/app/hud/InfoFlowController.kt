package app.hud

import layout.DebugLayout
import ui.scroll.DebugContainer

/**
 * The column of information panels under the HUD's top bar. The screen places it (setTop) below
 * the lowest HUD element; it shows only in the regular window at display mode 0.
 */
class InfoFlowController(private val screen: HudScreen) {
    val panel = DebugContainer(DebugLayout())

    init {
        panel.name = "infoFlow"
        panel.autoSize = true
    }

    fun setTop(y: Float) {
        panel.y = y
    }

    fun update() {
        panel.setVisible(screen.isRegular && screen.displayMode == 0)
    }

    fun dispose() {
        panel.dispose()
    }
}
