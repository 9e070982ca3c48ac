/*
 * Defines a town house with three classic rooms, a door on room w3 with its sounds, tap point and
 * swing, and chimney smoke unless the debug flag disables it.
 */
package app.station

import app.common.DebugFlags
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class HouseFour(path: String, distance: Float) : TownHouse(path, distance) {
    /**
     * lateinit and assigned only in doAddRooms, so reading it before the rooms are built throws.
     */
    lateinit var door: TownDoor

    init {
        // Smoke is spawned once, at construction, using the distance passed to the constructor.
        if (DebugFlags.disableSmoke == false) {
            ChimneySmoke.spawn(this, 30f, 5f, distance)
        }
    }

    override fun doAddRooms() {
        var f: TownRoomFactory = townHouse.townRoomFactory
        f.livingClassic("w1")
        f.livingClassic("w2")
        var w3 = f.livingClassic("w3")
        var door = TownDoor(w3)
        this.door = door
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-02"
        door.enterScreenPoint = PointF2(820 * this.getVectorScale(), 1154 * this.getVectorScale())
        door.enterRadius = 8
        door.controller.setMaxRotation(120f)
        door.controller.setSide(1)
        w3.addChild(door)
    }
}
