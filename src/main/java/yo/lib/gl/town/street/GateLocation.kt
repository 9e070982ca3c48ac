/*
 * Base street location with a busy flag and empty hooks for selection, spawning and exit scripts;
 * the exit-script hook returns null.
 */
package yo.lib.gl.town.street

import rs.lib.mp.pixi.PointF2
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man

open class GateLocation : StreetLocation() {

    open var isBusy: Boolean = false

    protected var tempPoint = PointF2()
    open fun createExitScript(man: Man, z2: Float): Script? {
        return null
    }

    open fun selected(man: Man) {
    }

    open fun spawn(man: Man) {
    }
}
