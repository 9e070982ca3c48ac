/*
 * Builds a plain town house. Construction spawns chimney smoke, and doAddRooms creates five living
 * rooms through the room factory. The last room, w4, carries the entry door with its sounds,
 * scaled enter point and swing settings.
 */
package app.landscape.buildings

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class LivingHouse(path: String, f: Float) : TownHouse(path, f) {
    lateinit var door: TownDoor

    init {
        ChimneySmoke.spawn(this, 100f, 5f, f)
    }

    override fun doAddRooms() {
        val np = this.townHouse.townRoomFactory
        np.livingClassic("w1")
        np.livingClassic("w2")
        np.livingClassic("w3")
        np.livingClassic("w5")
        // Only this room's handle is kept, because it becomes the door's parent.
        val rooms = np.livingClassic("w4")
        val door = TownDoor(rooms)
        this.door = door
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = PointF2(57f * this.vectorScale, 1100f * this.vectorScale)
        door.enterRadius = 8
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        rooms.addChild(door)
    }
}
