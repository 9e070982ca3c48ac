package app.ui.scheme

import app.theme.SkyModel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeView

/*
 * The landscape and sky members the UI scheme reads, in the forms it calls.
 */

internal val LandscapeContainer.landscape: Landscape
    get() = getLandscape()

internal fun Landscape.getCurrentView(): LandscapeView = view

/** The view's sky gradient: its sky model. */
internal fun LandscapeView.getSkyGradient(): SkyModel = sky

/** The gradient's colour at a position from 0 (the zenith) to 255 (the horizon). */
internal fun SkyModel.colorAt(position: Int): Int = getColorForRatio(position)

/** The sky's colour halfway down its gradient. */
internal fun SkyModel.getSkyColor(): Int = getColorForRatio(127)
