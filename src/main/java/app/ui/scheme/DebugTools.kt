package app.ui.scheme

import app.common.Log2
import rs.lib.mp.pixi.DisplayUtils

/**
 * The developer's tools of a landscape view: print() writes the stage's display tree to the log.
 */
class DebugTools(private val view: BaseLandscapeView) {
    fun print() {
        Log2.info(DisplayUtils.dumpTree(view.stage))
    }
}
