/*
 * Builds a town house with a single classic living room at w1 and no other rooms.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse

class SingleRoomHouse(path: String, height: Float) : TownHouse(path, height) {
    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.livingClassic("w1")
    }
}
