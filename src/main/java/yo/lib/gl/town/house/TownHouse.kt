/*
 * A house that carries a TownRoomFactory bound to itself and a self-returning townHouse property.
 */
package yo.lib.gl.town.house

import yo.lib.mp.gl.house.House

open class TownHouse(path: String, scale: Float) : House(path, scale) {
    val townRoomFactory = TownRoomFactory(this)
    val townHouse: TownHouse
        get() = this


}
