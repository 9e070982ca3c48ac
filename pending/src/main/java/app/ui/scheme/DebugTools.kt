package app.ui.scheme

import rs.lib.mp.pixi.DisplayUtils

/**
 * The developer's tools of a landscape view: print() writes the stage's display tree to the log.
 */
class DebugTools(private val view: BaseLandscapeView) {
    fun print() {
        DisplayUtils.dumpTree(view.stage)
    }
}
