/*
 * Builds the three-room house: two classic living rooms for w1 and w2, then a Room with night
 * window w3 whose sleep hour is drawn between 1 and 1.5. This house has no door and keeps no
 * reference to the Room it builds.
 */
package app.town.houses

import app.common.FloatRange
import app.random.random
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class ThreeRoomHouse(path: String, scale: Float) : TownHouse(path, scale) {
    override fun doAddRooms() {
        val townRoomFactory = townHouse.townRoomFactory
        townRoomFactory.livingClassic("w1")
        townRoomFactory.livingClassic("w2")
        Room(this, 2).apply {
            // largeSize has equal bounds, so the wake hour is always 7.
            wakeTime = largeSize.random()
            sleepTime = smallSize.random()
            addChild(NightWindow(this, "w3"))
        }
    }

    companion object {
        private val largeSize = FloatRange(7f, 7f)
        private val smallSize = FloatRange(1f, 1.5f)
    }
}
