package app.hud

import app.ui.scheme.BaseLandscapeView

/**
 * The screen's landscape view, in the call form of the HUD's actions.
 */
internal fun HudScreen.getView(): BaseLandscapeView = view

/**
 * The view's content: its HUD screen.
 */
internal fun BaseLandscapeView.getContent(): HudScreen = screen
