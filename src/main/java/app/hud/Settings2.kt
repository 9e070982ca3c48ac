package app.hud

import yo.lib.mp.model.options.UiOptions

/**
 * The HUD's stored settings.
 */
object Settings2 {
    /** Stores whether the HUD is hidden (the ui option "ui.hud.visible", inverted). */
    fun setHudHidden(hidden: Boolean) {
        UiOptions.Hud.isVisible = !hidden
    }
}
