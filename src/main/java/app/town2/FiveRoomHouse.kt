/*
 * Builds a town house with a classic attic at w0 and classic living rooms at w1 through w4, five
 * rooms in all.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse

class FiveRoomHouse(path: String, height: Float) : TownHouse(path, height) {
    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.atticClassic("w0")
        townFactory.livingClassic("w1")
        townFactory.livingClassic("w2")
        townFactory.livingClassic("w3")
        townFactory.livingClassic("w4")
    }

}
