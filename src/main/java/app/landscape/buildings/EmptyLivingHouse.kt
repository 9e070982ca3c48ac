/*
 * Builds a small town house. Construction adds chimney smoke and a garland lamp. doAddRooms
 * creates five rooms through the room factory, hangs the entry door on the room for w4 and adds a
 * snow ground part named basket. The door field is set only during doAddRooms.
 */
package app.landscape.buildings

import sky.light.GarlandLamp
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.landscape.parts.ChimneySmoke
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class EmptyLivingHouse(path: String, f: Float) : TownHouse(path, f) {
    lateinit var door: TownDoor

    init {
        ChimneySmoke.spawn(this, 15f, 17f, f)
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

        val rooms = np.livingEmpty("w1")
        np.livingEmpty("w2")
        np.livingClassic("w3")
        val rooms2 = np.livingClassic("w4")
        val door = TownDoor(rooms2)
        this.door = door

        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-01"
        // The enter point is scaled like the house art. With enterRadius 8, BenchSitController's
        // walkers aim within 8 units either side of this x.
        door.enterScreenPoint = PointF2(897f * this.vectorScale, 1105f * this.vectorScale)
        door.enterRadius = 8
        door.controller.setMaxRotation(120f)
        door.controller.setSide(2)
        rooms2.addChild(door)

        np.atticClassic("w5")
        val part = SnowGroundPart("basket", 245f)

        this.add(part)
    }
}
