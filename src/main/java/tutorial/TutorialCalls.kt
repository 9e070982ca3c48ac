package tutorial

import app.ui.UiManager
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo

/*
 * The tutorials' calls in the forms they use (getters and setters of properties).
 */

internal fun Location.getInfo(): LocationInfo = requireInfo()

internal fun Stage.getUiManager(): UiManager = uiManager

/** The stage's width in pixels. */
internal fun Stage.getScreenWidth(): Float = width.toFloat()
