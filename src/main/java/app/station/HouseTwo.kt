/*
 * Defines a town house with an empty room and a classic room w2, which holds a door that swings up
 * to 180 degrees.
 */
package app.station

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory

class HouseTwo(path: String, distance: Float) : TownHouse(path, distance) {
    /**
     * lateinit and assigned only in doAddRooms, so reading it before the rooms are built throws.
     */
    lateinit var door: TownDoor
    override fun doAddRooms() {
        var f: TownRoomFactory = townHouse.townRoomFactory
        f.livingEmpty("w1")
        var w2 = f.livingClassic("w2")
        var door = TownDoor(w2)
        this.door = door
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = PointF2(236 * this.getVectorScale(), 1156 * this.getVectorScale())
        door.enterRadius = 8
        door.controller.setMaxRotation(180f)
        door.controller.setSide(1)
        w2.addChild(door)
    }
}
