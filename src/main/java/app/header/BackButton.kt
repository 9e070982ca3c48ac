/*
 * Header button whose activation calls goBack on the view's window; its icon comes from the stage
 * atlas.
 */
package app.header

import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

class BackButton(private val view: BaseLandscapeView) : Button2() {

    init {
        setInteractive(true)
        propagate = true
        val atlas = view.stage.getAtlas()
        // Amazon store builds get the iOS-style arrow sprite.
        val icon = atlas.createSprite(if (YoModel.store == Store.AMAZON) "ic_arrow_back_ios" else "ic_arrow_back")
        setIcon(icon)
    }

    override fun onActivate() {
        view.window.goBack()
    }
}
