/*
 * A town house whose doAddRooms adds no rooms at all.
 */
package app.town2

import yo.lib.gl.town.house.TownHouse

class EmptyHouse(path: String, height: Float) : TownHouse(path, height) {
    override fun doAddRooms() {

    }

}
