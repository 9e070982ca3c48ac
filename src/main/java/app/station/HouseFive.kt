/*
 * Defines a town house with four rooms and a door on room w2, with the door's sounds, tap point
 * and swing. Chimney smoke is spawned at construction unless the debug flag disables it.
 */
package app.station

import app.common.DebugFlags
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class HouseFive(path: String, distance: Float) : TownHouse(path, distance) {
    /**
     * lateinit and assigned only in doAddRooms, so reading it before the rooms are built throws.
     */
    lateinit var door: TownDoor

    init {
        if (DebugFlags.disableSmoke == false) {
            ChimneySmoke.spawn(this, 100f, 5f, distance)
        }
    }

    override fun doAddRooms() {
        var f: TownRoomFactory = this.townHouse.townRoomFactory
        f.livingClassic("w1")
        var w2 = f.livingClassic("w2")
        var door = TownDoor(w2)
        this.door = door
        door.openSoundName = "door_open-01"
        door.closeSoundName = "door_close-01"
        // The tap point is in design coordinates scaled by the vector scale, and enterRadius sets
        // the reach around it.
        door.enterScreenPoint = PointF2(965 * this.getVectorScale(), 1132 * this.getVectorScale())
        door.enterRadius = 8
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        w2.addChild(door)
        f.livingClassic("w3")
        f.livingEmpty("w4")
    }
}
