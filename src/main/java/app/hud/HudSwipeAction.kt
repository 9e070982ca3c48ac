/*
 * Invoked on a HUD swipe, this sets the HUD visibility option to a fixed target and records the
 * swipe direction. When the HUD is hidden in stage mode 1 and the swipe-down tutorial is not
 * complete, it starts the tutorial.
 */
package app.hud

import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

class HudSwipeAction(
    private val hudView: HudView,
    private val hudVisible: Boolean
) : () -> Unit {

    override fun invoke() {
        if (hudView.isDisposed) return
        val myHud = UiOptions.Hud
        // No-op when already at the target, so the swipe flags and tutorial are not touched.
        if (myHud.isVisible == hudVisible) return

        myHud.isVisible = hudVisible
        if (hudVisible) {
            GeneralOptions.wasHudSwipedDown = true
            return
        }

        GeneralOptions.wasHudSwipedUp = true
        if (
            hudView.screen.view.stageMode == 1 &&
            !GeneralOptions.isTutorialSwipeDownComplete
        ) {
            hudView.screen.view
                .hudController
                .tutorialController
                .start()
        }
    }

}
