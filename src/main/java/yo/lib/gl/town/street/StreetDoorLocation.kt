/*
 * Binds a town door to a street, placing the location at the door's screen x and the street's z2.
 * It builds the scripts that move a man in or out through the door, and the route he walks once
 * spawned.
 */
package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript

class StreetDoorLocation(streetLife: StreetLife, door: TownDoor, id: String,
                         street: Street, carStreet: CarStreet?) : DoorLocation(streetLife, door, id) {

    init {
        road = street
        this.carStreet = carStreet
        x = door.enterScreenPoint.x
        z = street.z2 // TODO: support streets with different z1 and z2
    }

    override fun createEnterScript(man: Man): Script {
        // Direction 3 is also the value StreetDoorScript checks before logging a busy door.
        man.direction = 3
        val script = StreetDoorScript(this, man)
        // On entering, the man's current depth becomes the door script's target z2.
        script.doorScript.z2 = man.worldZ
        return script
    }

    override fun createExitScript(man: Man, z2: Float): Script {
        man.isOutside = false
        val script = StreetDoorScript(this, man)
        var target = z2
        // With no target depth given, a random z within the street's range is used. road is the
        // Street assigned in init, so the cast holds.
        if (target.isNaN()) {
            target = (road as Street).randomiseZ()
        }
        script.doorScript.z2 = target
        return script
    }

    override fun spawn(man: Man) {
        // The route runs from this location to a finish point chosen by the men controller, and is
        // executed as a ManRouteScript.
        val controller = man.streetLife.menController
        val point = controller.randomiseRouteFinish(man, this)
        val route = controller.router.buildRoute(this, point)
        man.runScript(ManRouteScript(man, route))
    }
}
