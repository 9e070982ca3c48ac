/*
 * Builds a house with a garland lamp and a single room whose lights follow randomized wake and
 * sleep times. doAddRooms puts two night windows and the entry door on that room. The two ranges
 * live in the companion, so every instance shares them, while each house draws its own times when
 * its rooms are added.
 */
package app.landscape.buildings

import sky.light.GarlandLamp
import rs.lib.mp.pixi.PointF2
import app.common.FloatRange
import app.random.RandomUtil
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class GarlandHouse(path: String, f: Float) : TownHouse(path, f) {
    private lateinit var room: Room
    lateinit var door: TownDoor

    init {
        val garland = GarlandLamp("garland")
        garland.distance = 245f
        garland.phase = 2000
        garland.threshold = 0.1f
        garland.setContrast(0.5f)
        garland.setStyle(1)
        this.add(garland)

    }

    override fun doAddRooms() {
        // The room's lights wake at a random hour from doorSize (6.75 to about 7.17) and sleep
        // from offset (0 to 0.5).
        val rooms = Room(this, 2)
        this.room = rooms
        rooms.wakeTime = RandomUtil.randomInRange(doorSize)
        rooms.sleepTime = RandomUtil.randomInRange(offset)

        val windows = NightWindow(rooms, "w1")
        rooms.addChild(windows)

        val windows2 = NightWindow(rooms, "w2")
        rooms.addChild(windows2)

        val houseDoor = TownDoor(rooms)
        this.door = houseDoor
        houseDoor.openSoundName = "door_open-01"
        houseDoor.closeSoundName = "door_close-03"
        // No enterRadius is set here, unlike in the other houses, so the door keeps its own
        // default.
        houseDoor.enterScreenPoint = PointF2(683f * vectorScale, 1119f * vectorScale)
        houseDoor.controller.setMaxRotation(120f)
        houseDoor.controller.setSide(2)
        rooms.addChild(houseDoor)
    }

    companion object {
        /**
         * These fixed bounds are reused by every GarlandHouse, so changing them shifts the room
         * timing of all of them.
         */
        private val doorSize = FloatRange(6.75f, 7.1666665f)
        private val offset = FloatRange(0f, 0.5f)
    }
}
