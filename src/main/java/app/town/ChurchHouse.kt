/*
 * Builds the church. A garland lamp is added at construction. When rooms are created, it gets two
 * attic windows and a ground room with a night window and an enterable door. The door field is
 * assigned only inside doAddRooms, so reading it before rooms are added throws.
 */
package app.town

import sky.light.GarlandLamp
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class ChurchHouse(path: String, width: Float): TownHouse(path, width) {
    lateinit var door: TownDoor

    init {
        val light = GarlandLamp("garland")
        light.setDistance(310f)
        light.setContrast(0.6f)
        light.setStyle(2)
        add(light)
    }

    override fun doAddRooms() {
        val factory = townHouse.townRoomFactory
        factory.atticClassic("w1")
        factory.atticClassic("w2")
        val room = Room(this, 1)
        room.addChild(NightWindow(room, "w3"))

        door = TownDoor(room)
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        door.enterScreenPoint = PointF2(169 * getVectorScale(), 1045 * getVectorScale())
        door.enterRadius = 8
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        room.addChild(door)


    }

}
