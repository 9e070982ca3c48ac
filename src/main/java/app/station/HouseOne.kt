/*
 * Defines a town house with two empty rooms and a classic room w3, which holds the door with its
 * sounds, tap point and swing.
 */
package app.station

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory

class HouseOne(path: String, distance: Float) : TownHouse(path, distance) {
    /**
     * lateinit and assigned only in doAddRooms, so reading it before the rooms are built throws.
     */
    lateinit var door: TownDoor
    override fun doAddRooms() {
        var f: TownRoomFactory = townHouse.townRoomFactory
        f.livingEmpty("w1")
        f.livingEmpty("w2")
        var w3 = f.livingClassic("w3")
        var door = TownDoor(w3)
        this.door = door
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = PointF2(102 * this.getVectorScale(), 1152 * this.getVectorScale())
        door.enterRadius = 8
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        w3.addChild(door)
    }
}
