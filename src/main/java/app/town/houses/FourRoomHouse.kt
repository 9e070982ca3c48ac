/*
 * Builds the four-room house. Chimney smoke is started at construction. doAddRooms adds four
 * classic living rooms for w1 to w4, then a Room with night window w5 whose wake and sleep hours
 * come from the companion ranges, and attaches the front door to that room.
 */
package app.town.houses

import rs.lib.mp.pixi.PointF2
import app.common.FloatRange
import app.random.random
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class FourRoomHouse(path: String, scale: Float) : TownHouse(path, scale) {
    /**
     * Assigned in doAddRooms; reading it earlier throws.
     */
    lateinit var door: TownDoor

    init {
        ChimneySmoke.spawn(this, 105f, 10f, 225f)
    }

    override fun doAddRooms() {
        val townRoomFactory = townHouse.townRoomFactory
        townRoomFactory.livingClassic("w1")
        townRoomFactory.livingClassic("w2")
        townRoomFactory.livingClassic("w3")
        townRoomFactory.livingClassic("w4")
        val room = Room(this, 2).apply {
            // innerSize has equal bounds, so the wake hour is always 6.0.
            wakeTime = innerSize.random()
            // The sleep hour is drawn between 19.0 and 19.5 on each call of doAddRooms.
            sleepTime = outerSize.random()
            addChild(NightWindow(this, "w5"))
        }
        door = TownDoor(room).apply {
            openSoundName = "door_open-01"
            closeSoundName = "door_close-01"
            enterScreenPoint =
                PointF2(908f * vectorScale, 1153f * vectorScale)
            controller.setSide(1)
            controller.setMaxRotation(80f)
            room.addChild(this)
        }
    }

    companion object {
        private val innerSize = FloatRange(6.0f, 6.0f)
        private val outerSize = FloatRange(19.0f, 19.5f)
    }
}
