/*
 * Builds the rooms of a house with an attic, six classic living rooms and a ground-floor shop. The
 * shop keeps fixed hours from 9 to 23, has one night window, and owns the street door kept in
 * door.
 */
package app.town.houses

import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room
import rs.lib.mp.pixi.PointF2

class ShopHouse(path: String, scale: Float) : TownHouse(path, scale) {

    /**
     * Set only inside doAddRooms; reading it before rooms are added throws.
     */
    lateinit var door: TownDoor

    override fun doAddRooms() {
        val f = townHouse.townRoomFactory
        f.atticClassic("w0")
        f.livingClassic("w1")
        f.livingClassic("w2")
        f.livingClassic("w3")
        f.livingClassic("w4")
        f.livingClassic("w5")
        f.livingClassic("w6")

        run {
            val room = Room(this, 2)
            room.name = ("shop")
            room.wakeTime = 9f
            room.sleepTime = 23f
            room.addChild(NightWindow(room, "w7"))
            val door = TownDoor(room)
            door.openSoundName = "door_open-03"
            door.closeSoundName = "door_close-01"
            // The entry point is (94, 1141) scaled by vectorScale, and enterRadius sets how close
            // it must be approached.
            door.enterScreenPoint = PointF2((94 * vectorScale), (1141 * vectorScale))
            door.enterRadius = (4)
            val ds = door.controller
            ds.setMaxRotation(120f)
            ds.setSide(2)
            room.addChild(door)
            this.door = door
        }
    }
}
