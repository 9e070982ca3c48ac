/*
 * Builds a town house with classic living rooms at w1 and w2, and spawns chimney smoke from its
 * constructor.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class TwoLivingRoomHouse(path: String, height: Float) : TownHouse(path, height) {
    init {
        ChimneySmoke.spawn(this, 37f, 4f, 310f)
    }

    override fun doAddRooms() {
        val townFactory = townHouse.townRoomFactory
        townFactory.livingClassic("w1")
        townFactory.livingClassic("w2")
    }

}
