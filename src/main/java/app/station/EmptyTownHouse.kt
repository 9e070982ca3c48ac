/*
 * A TownHouse subclass whose room-adding hook is empty, so it adds no rooms of its own.
 */
package app.station

import yo.lib.gl.town.house.TownHouse

class EmptyTownHouse(id: String, zoom: Float) : TownHouse(id, zoom) {
    override fun doAddRooms() {
    }

}
