/*
 * Gives the wait screen package the stage's renderer through a function call.
 */
package app.waitscreen

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage

internal fun Stage.getRenderer(): MpPixiRenderer = renderer
