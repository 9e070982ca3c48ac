/*
 * Routes pointer motion and tap events to overridable hooks; a tap goes first to a nested
 * Actor2dScript sub-script, then to doTap here.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.script.Script

open class Actor2dScript(var actor: Dob) : Script() {
    fun motion(e: PixiEvent) {
        doMotion(e)
    }

    open fun tap(e: PixiEvent) {
        val s = this.subScript as? Actor2dScript
        s?.tap(e)
        doTap(e)
    }

    open fun doMotion(e: PixiEvent) {
    }

    protected open fun doTap(e: PixiEvent) {
    }
}
