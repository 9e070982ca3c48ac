/*
 * Places an area's entry at its house door's screen x on the street's z1 line, so it needs house
 * created and street set. Each arriving man gets the area's bench-controller script; leaving gets
 * no script.
 */
package app.landscape.buildings

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation

class StreetAreaGate(private val area: StreetArea, id: String) : GateLocation() {
    init {
        this.id = id

        val door = area.house.door
        road = area.street
        x = door.enterScreenPoint.x
        z = road!!.z1
    }

    override fun createEnterScript(man: Man): Script? {
        val manController = area.menController.createScriptFor(man)
        return manController
    }

    override fun createExitScript(man: Man, snapTime: Float): Script? {
        return null
    }
}
