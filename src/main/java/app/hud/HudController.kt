package app.hud

import app.ui.scheme.BaseLandscapeView
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.GlThreadController
import yo.lib.mp.model.options.UiOptions

/**
 * The HUD's state as the landscape view's parts see it: whether the HUD is shown (the ui option),
 * the view's GL thread, and signals for stage size and HUD visibility changes.
 */
class HudController(private val view: BaseLandscapeView) {
    val onStageChange = Signal<Any>()
    val onHudChange = Signal<Any>()

    val threadController: GlThreadController
        get() = view.threadController

    val isHudVisible: Boolean
        get() = UiOptions.Hud.isVisible

    /** The swipe tutorial of the window (started when the HUD is first swiped away). */
    val tutorialController
        get() = view.window.tutorialController

    private val stageSizeListener = EventListener<Any> { onStageChange.dispatch(it) }

    fun start() {
        view.stage.sizeEvent.addListener(stageSizeListener)
    }

    fun stop() {
        view.stage.sizeEvent.removeListener(stageSizeListener)
    }

    /** Shows or hides the HUD (the option) and tells the listeners. */
    fun setHudVisible(visible: Boolean) {
        if (UiOptions.Hud.isVisible == visible) return
        UiOptions.Hud.isVisible = visible
        onHudChange.dispatch(visible)
    }
}
