package app.hud

import app.ui.scheme.BaseLandscapeView
import geometry.HudWidget
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * The HUD's time bar: a HudWidget showing the window's moment. The window's moment moves the
 * bar's cursor, and moving the cursor sets the window's moment.
 */
class TimeBarController(private val view: BaseLandscapeView) {
    private val momentModel = view.locationHolder.momentModel
    val timeBar = HudWidget(view.locationHolder.location, momentModel)
    private var syncing = false

    val touchTarget: HudWidget
        get() = timeBar

    private val modelListener = EventListener<Event> {
        syncing = true
        timeBar.moment.assign(momentModel.moment)
        syncing = false
    }

    private val barListener = EventListener<Event> {
        if (!syncing) {
            momentModel.moment.assign(timeBar.moment)
            momentModel.moment.apply()
        }
    }

    init {
        timeBar.moment.assign(momentModel.moment)
        momentModel.moment.onChange.add(modelListener)
        timeBar.moment.onChange.add(barListener)
    }

    fun dispose() {
        momentModel.moment.onChange.remove(modelListener)
        timeBar.moment.onChange.remove(barListener)
        timeBar.dispose()
    }
}
