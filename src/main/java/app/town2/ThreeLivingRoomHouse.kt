/*
 * Builds a town house with three classic living rooms at w1, w2 and w3, and no attic.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse

class ThreeLivingRoomHouse(path: String, height: Float) : TownHouse(path, height) {
    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.livingClassic("w1")
        townFactory.livingClassic("w2")
        townFactory.livingClassic("w3")
    }

}
