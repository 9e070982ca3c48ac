package app.town

import yo.lib.gl.town.house.TownHouse

class SecondLineHouse3(path: String, width: Float): TownHouse(path, width) {

    // this house has no rooms
    override fun doAddRooms() {
    }
}
