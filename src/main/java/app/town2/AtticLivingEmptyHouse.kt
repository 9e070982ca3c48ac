/*
 * Builds a town house with a classic attic at w0, a classic living room at w1 and an empty living
 * room at w2.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse

class AtticLivingEmptyHouse(path: String, height: Float) : TownHouse(path, height) {
    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.atticClassic("w0")
        townFactory.livingClassic("w1")
        townFactory.livingEmpty("w2")
    }

}
