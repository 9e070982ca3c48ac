package app.ui

import rs.lib.mp.pixi.DisplayObject

/**
 * The popups open on a stage (menus, hints over the landscape): clear() closes them all, as the
 * stage does before its textures go.
 */
class PopupController {
    val popups = ArrayList<DisplayObject>()

    fun clear() {
        popups.forEach { it.parent?.removeChild(it) }
        popups.clear()
    }
}
