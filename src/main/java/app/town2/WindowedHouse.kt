/*
 * Builds a town house with living rooms at w1 to w4 and a room built by hand at w5 that shows a
 * NightWindow, and spawns chimney smoke. For w1, a classic living room made by the factory is
 * passed to windowClassic. w2 to w4 come straight from livingClassic.
 */
package app.town2

import app.common.FloatRange
import app.random.RandomUtil
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class WindowedHouse(path: String, height: Float) : TownHouse(path, height) {
    companion object {
        /**
         * smallSize bounds w5's wakeTime and largeSize bounds its sleepTime.
         */
        private val smallSize = FloatRange(8.5f, 11f)
        private val largeSize = FloatRange(20f, 23f)
    }

    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.windowClassic(townFactory.livingClassic(), "w1")
        townFactory.livingClassic("w2")
        townFactory.livingClassic("w3")
        townFactory.livingClassic("w4")
        // w5 gets random wake and sleep hours from the ranges above, for example 9.6 and 21.3.
        val w5 = Room(this, 2)
        w5.wakeTime = RandomUtil.randomInRange(smallSize)
        w5.sleepTime = RandomUtil.randomInRange(largeSize)
        w5.addChild(NightWindow(w5, "w5"))
    }

    init {
        ChimneySmoke.spawn(this, 70f, 5f, 310f)
    }
}
