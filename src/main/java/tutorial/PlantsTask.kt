package tutorial

import app.YoWindowApp
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * The home tutorial's task (YoWindowApp.plantsController): the user hides the HUD with a swipe
 * (step 0) and brings it back (step 1). Then the swipe-down tutorial is complete and [onFinish]
 * is dispatched. The HUD's visibility option tells the steps apart; a guide resumed with the HUD
 * hidden starts at step 1.
 */
class PlantsTask(val win: YoWindowApp) {
    val onFinish = Signal<Any?>()
    val finishedEvent: Signal<Any?>
        get() = onFinish
    private var progress = 0
    private var running = false

    private val optionsListener = EventListener<Event> {
        update()
    }

    fun getProgress(): Int = progress

    fun setProgress(value: Int) {
        progress = value
    }

    fun start() {
        if (running) return
        running = true
        YoModel.options.onChange.add(optionsListener)
        update()
    }

    private fun update() {
        if (!running) return
        val hudVisible = UiOptions.Hud.isVisible
        if (progress == 0 && !hudVisible) progress = 1
        if (progress == 1 && hudVisible) {
            finish()
        }
    }

    private fun finish() {
        running = false
        YoModel.options.onChange.remove(optionsListener)
        GeneralOptions.isTutorialSwipeDownComplete = true
        YoModel.options.apply()
        onFinish.dispatch(null)
    }

    fun dispose() {
        if (running) YoModel.options.onChange.remove(optionsListener)
        running = false
        onFinish.removeAll()
    }
}
