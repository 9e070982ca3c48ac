/*
 * Builds a town house with classic attic rooms at w1 and w2 and a classic living room at w3, and
 * spawns chimney smoke when it is constructed.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class AtticLivingHouse(path: String, scale: Float) : TownHouse(path, scale) {
    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.atticClassic("w1")
        townFactory.atticClassic("w2")
        townFactory.livingClassic("w3")
    }

    init {
        ChimneySmoke.spawn(this, 85f, 10f, 310f)
    }
}
