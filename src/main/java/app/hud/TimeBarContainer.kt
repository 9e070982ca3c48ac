package app.hud

import rs.lib.mp.pixi.DisplayContainer

/**
 * The tablet HUD's slot for the time bar area: the inspector's sheet is put in at its index, so
 * it draws under the bar and the controls added after it.
 */
class TimeBarContainer(val screen: HudScreen) : DisplayContainer()
