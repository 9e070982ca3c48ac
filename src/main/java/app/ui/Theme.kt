package app.ui

import rs.lib.mp.pixi.Stage

/**
 * The stage's UI settings (Stage.layout); disposed with the stage.
 */
class Theme(val stage: Stage) {
    fun dispose() {
    }
}
