package app.hud

import rs.lib.mp.pixi.DisplayContainer

/**
 * A HUD container whose vertical position the screen animates.
 */
class AnimatedYContainer : DisplayContainer()
