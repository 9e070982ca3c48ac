/*
 * A town house with a clock part added at construction, whose rooms w1 and w2 are classic attics
 * and w3 to w5 are empty living rooms.
 */
package app.town.house2

import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.TownHouse

class ClockHouse(path: String) : TownHouse(path, 310f) {
    init {
        add(ClockPart("clock", 310f))
    }

    override fun doAddRooms() {
        val factory = townHouse.townRoomFactory
        factory.atticClassic("w1")
        factory.atticClassic("w2")
        factory.livingEmpty("w3")
        factory.livingEmpty("w4")
        factory.livingEmpty("w5")
    }
}
