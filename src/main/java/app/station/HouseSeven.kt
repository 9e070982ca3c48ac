/*
 * Defines a town house with two empty rooms and no door; its factory variable is typed as the
 * general RoomFactory.
 */
package app.station

import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.RoomFactory

class HouseSeven(path: String, distance: Float) : TownHouse(path, distance) {
    override fun doAddRooms() {
        var f: RoomFactory = townHouse.townRoomFactory
        f.livingEmpty("w1")
        f.livingEmpty("w2")
    }
}
