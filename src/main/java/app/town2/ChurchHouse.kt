/*
 * Builds the church as a town house with classic attic rooms at w1, w2 and w3, and spawns chimney
 * smoke when it is constructed.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class ChurchHouse(path: String, scale: Float) : TownHouse(path, scale) {
    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.atticClassic("w1")
        townFactory.atticClassic("w2")
        townFactory.atticClassic("w3")
    }

    init {
        ChimneySmoke.spawn(this, 57f, 98f, 310f)
    }
}
