package app.hud

import app.ui.scheme.BaseLandscapeView
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The screen's landscape view, in the call form of the HUD's actions.
 */
internal fun HudScreen.getView(): BaseLandscapeView = view

/**
 * The view's content: its HUD screen.
 */
internal fun BaseLandscapeView.getContent(): HudScreen = screen

/**
 * The model of the window's time: its moment model, whose clock (the moment controller) runs the
 * moment back to live.
 */
internal val HudScreen.timeController: MomentModel
    get() = windowModel.model.momentModel

internal val MomentModel.clock: MomentController
    get() = momentController
