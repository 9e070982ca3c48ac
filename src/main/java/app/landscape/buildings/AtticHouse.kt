/*
 * Builds a town house with an attic. Construction spawns chimney smoke and a garland lamp, and
 * doAddRooms then fills in the attic and living rooms, the windows and the single entry door
 * through the house's room factory. The door field is assigned only inside doAddRooms, so reading
 * it before that call throws.
 */
package app.landscape.buildings

import sky.light.GarlandLamp
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class AtticHouse(path: String, f: Float) : TownHouse(path, f) {
    lateinit var door: TownDoor

    init {
        ChimneySmoke.spawn(this, 130f, 0f, f)
        val garland = GarlandLamp("garland")
        garland.distance = 245f
        garland.phase = 2000
        garland.threshold = 0.1f
        garland.setContrast(0.5f)
        garland.setStyle(1)
        this.add(garland)
    }

    override fun doAddRooms() {
        val np = this.townHouse.townRoomFactory
        val rooms = np.atticClassic("w1")
        val windows = NightWindow(rooms, "w2")
        rooms.addChild(windows)
        np.atticClassic("w3")
        np.livingClassic("w4")
        np.livingClassic("w5")
        np.windowClassic(np.livingClassic("w6"), "w7")
        np.windowClassic(np.livingClassic("w8"), "w9")
        val rooms2 = np.livingClassic("w10")
        val door = TownDoor(rooms2)
        this.door = door
        door.openSoundName = "door_open-02"
        door.closeSoundName = "door_close-01"
        // The enter point scales with vectorScale, so 0.5 gives (157.5, 551.5). Because
        // enterRadius is 0, BenchSitController's random x jitter around this point is zero.
        door.enterScreenPoint = PointF2(315f * this.vectorScale, 1103f * this.vectorScale)
        door.enterRadius = 0
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        rooms2.addChild(door)
    }
}
