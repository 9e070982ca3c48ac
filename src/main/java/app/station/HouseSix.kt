/*
 * Defines a town house with one empty room, one classic room and no door.
 */
package app.station

import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory

class HouseSix(path: String, distance: Float) : TownHouse(path, distance) {
    override fun doAddRooms() {
        var f: TownRoomFactory = townHouse.townRoomFactory
        f.livingEmpty("w1")
        f.livingClassic("w2")
    }
}
