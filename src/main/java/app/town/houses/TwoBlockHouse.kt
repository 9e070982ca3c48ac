/*
 * Builds the two-block house. doAddRooms adds five classic living rooms for w1 to w5, then two
 * Rooms with one night window each, and attaches the front door to the second of them.
 */
package app.town.houses

import rs.lib.mp.pixi.PointF2
import app.common.FloatRange
import app.random.random
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class TwoBlockHouse(path: String, scale: Float) : TownHouse(path, scale) {
    lateinit var door: TownDoor

    override fun doAddRooms() {
        val townRoomFactory = townHouse.townRoomFactory
        townRoomFactory.livingClassic("w1")
        townRoomFactory.livingClassic("w2")
        townRoomFactory.livingClassic("w3")
        townRoomFactory.livingClassic("w4")
        townRoomFactory.livingClassic("w5")
        // Each room draws its own wake hour from 9.75 to 10.166667 and its own sleep hour from
        // 21.0 to 21.5, so the two rooms can switch at different moments.
        val room1 = Room(this, 2).apply {
            wakeTime = houseSize.random()
            sleepTime = lotSize.random()
            addChild(NightWindow(this, "w6"))
        }
        val room2 = Room(this, 2).apply {
            wakeTime = houseSize.random()
            sleepTime = lotSize.random()
            addChild(NightWindow(this, "w7"))
        }
        door = TownDoor(room2).apply {
            openSoundName = "door_open-01"
            closeSoundName = "door_close-03"
            enterScreenPoint =
                PointF2(1064f * vectorScale, 1143f * vectorScale)
            // No maximum rotation is set on this door, unlike the other doors in these houses.
            controller.setSide(2)
            room2.addChild(this)
        }
    }

    companion object {
        private val houseSize = FloatRange(9.75f, 10.166667f)
        private val lotSize = FloatRange(21.0f, 21.5f)
    }
}
