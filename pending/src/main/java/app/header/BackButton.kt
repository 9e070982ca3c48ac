package app.header

import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import app.state.Devices
import app.landscape.stage.LandscapeStage

class BackButton(private val view: BaseLandscapeView) : Button2() {

    init {
        setInteractive(true)
        propagate = true
        val atlas = LandscapeStage.accessor.getInstance().getUiAtlas()
        // Amazon devices get the iOS-style arrow.
        val icon = atlas.createSprite(if (Devices.isAmazon()) "ic_arrow_back_ios" else "ic_arrow_back")
        setIcon(icon)
    }

    /**
     * Activation navigates the window back.
     */
    override fun onActivate() {
        view.getWindow().goBack()
    }
}
