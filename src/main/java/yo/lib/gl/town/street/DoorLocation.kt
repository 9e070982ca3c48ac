/*
 * Street location at a town door, positioned at the door's entry point, with depth derived from
 * that point's screen y. Choosing it makes the door spawn the man and marks both the location and
 * the door busy. spawn is delegated to spawnHandler, which must be set first.
 */
package yo.lib.gl.town.street

import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.man.Man

open class DoorLocation (
        streetLife: StreetLife,
        var door: TownDoor,
        id: String?,
) : GateLocation() {

    @JvmField
    var carStreet: CarStreet? = null

    lateinit var spawnHandler: SpawnHandler

    init {
        this.id = id
        this.x = door.enterScreenPoint.x
        this.z = streetLife.view.projector.computeDepth(door.enterScreenPoint.y)
    }

    override fun selected(man: Man) {
        door.spawnMan(man)
        isBusy = true
    }

    override fun spawn(man: Man) {
        this.spawnHandler.handleSpawn(this, man)
    }

    override var isBusy: Boolean
        get() = super.isBusy
        set(busy) {
            super.isBusy = busy
            door.isBusy = busy
        }

    interface SpawnHandler {

        fun handleSpawn(location: DoorLocation, man: Man)

    }
}
