/*
 * Builds a second-line house of eight classic living rooms. The last room also gets window w9 and
 * the house's only door, whose sounds, hit point and rotation are set before it is added. The door
 * field is assigned only in doAddRooms, so it stays unset until rooms are added.
 */
package app.town

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory

class SecondLineHouse2(path: String, width: Float): TownHouse(path, width) {
    lateinit var door: TownDoor

    override fun doAddRooms() {
        val factory: TownRoomFactory = townHouse.townRoomFactory

        factory.livingClassic("w1")
        factory.livingClassic("w2")
        factory.livingClassic("w3")
        factory.livingClassic("w4")
        factory.livingClassic("w5")
        factory.livingClassic("w6")
        factory.livingClassic("w7")
        val room  = factory.livingClassic("w8")
        factory.windowClassic(room, "w9")

        door = TownDoor(room)
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = PointF2(1025 * getVectorScale(), 1049 * getVectorScale())
        door.enterRadius = 4
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        room.addChild(door)
    }
}
