package app.hud

import app.ui.UiControl
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The tablet HUD's overlay: a layer under the time bar, placed at the offset the screen gives.
 */
class HudOverlayController {
    private val container = DisplayContainer().apply { name = "overlay" }

    fun getDisplayObject(): DisplayObject = container

    fun setOffsetY(value: Float) {
        container.y = value
    }
}

/**
 * The tablet HUD's row of settings under the time bar. No screen opens one yet, so there is none.
 */
class HudSettingsController {
    private var settingsRow: UiControl? = null

    fun getSettingsRow(): UiControl? = settingsRow
}
