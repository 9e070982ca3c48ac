package app.hud

import app.common.App
import app.ui.Button2
import app.ui.scheme.BaseLandscapeView

/**
 * Round icon button that opens the landscape organizer.
 */
class LandscapeButton(val view: BaseLandscapeView) : Button2() {

    init {
        setInteractive(true)
        setLabel(null)
        setIcon(view.stage.getAtlas().getSprite("landscape"))
        init()
    }

    override fun getStyleName(): String = "LandscapeButton"

    override fun onActivate() {
        App.getModelThreadController().post {
            view.settings.onLandscapeButtonTapped()
        }
    }
}
