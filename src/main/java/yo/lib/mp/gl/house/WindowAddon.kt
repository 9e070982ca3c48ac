/*
 * A display box layered on a NightWindow. Returning true from handleWindowTap consumes the tap.
 */
package yo.lib.mp.gl.house

import rs.lib.mp.gl.display.Box

abstract class WindowAddon(protected var window: NightWindow) : Box() {

    abstract fun attach()

    abstract fun detach()

    open fun handleWindowTap(isDay: Boolean): Boolean {
        return false
    }
}
