/*
 * A house whose only rooms are three classic living rooms, built by the town room factory for
 * windows w1 to w3.
 */
package app.town

import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory

class LivingRoomsHouse(path: String, width: Float): TownHouse(path, width) {

    override fun doAddRooms() {
        val factory: TownRoomFactory = townHouse.townRoomFactory
        factory.livingClassic("w1")
        factory.livingClassic("w2")
        factory.livingClassic("w3")
    }
}
