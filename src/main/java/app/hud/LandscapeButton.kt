package app.hud

import app.common.App
import app.header.ButtonGuideController
import app.ui.AlphaSkin
import app.ui.Button2
import app.ui.scheme.BaseLandscapeView

/**
 * Round icon button that opens the landscape organizer. While a guide points at it, a tap runs
 * the guide's action instead.
 */
class LandscapeButton(val view: BaseLandscapeView) : Button2() {
    /**
     * The button's own tap: opening the organizer.
     */
    val tapHandler: () -> Unit = {
        App.getModelThreadController().post {
            view.settings.onLandscapeButtonTapped()
        }
    }

    var tapAction: () -> Unit = tapHandler

    private var guideController: ButtonGuideController? = null

    init {
        setInteractive(true)
        setLabel(null)
        setIcon(view.stage.getAtlas().getSprite("landscape"))
        init()
    }

    fun getGuideController(): ButtonGuideController? = guideController

    fun setGuideController(value: ButtonGuideController?) {
        guideController = value
    }

    override fun getStyleName(): String = "LandscapeButton"

    /**
     * A guide points at the button: its skin is highlighted until onGuideHide().
     */
    fun onGuideShow() {
        (getUpSkin() as? AlphaSkin)?.activate()
    }

    fun onGuideHide() {
        (getUpSkin() as? AlphaSkin)?.deactivate()
    }

    override fun onActivate() {
        tapAction()
    }
}
