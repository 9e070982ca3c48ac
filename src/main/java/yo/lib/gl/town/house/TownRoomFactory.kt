/*
 * Adds night windows to rooms, either a bare one or a classic one that also builds a
 * TownWindowBox. It makes living rooms that get a classic window only when a name is given.
 */
package yo.lib.gl.town.house

import yo.lib.gl.town.house.window.TownWindowBox
import yo.lib.mp.gl.house.House
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room
import yo.lib.mp.gl.house.RoomFactory

class TownRoomFactory(house: House) : RoomFactory(house) {
	fun addSimpleWindow(room: Room, name: String): NightWindow {
		val result = NightWindow(room, name)
		room.addChild(result)
		return result
	}

	fun windowClassic(room: Room, name: String?): NightWindow {
		// A null name throws NullPointerException here, before anything is added.
		val result = NightWindow(room, name!!)
		room.addChild(result)
		TownWindowBox(result)
		return result
	}

	@JvmOverloads
	fun livingClassic(name: String? = null): Room {
		var room = livingRoom()
		room.name = name
		if (name != null) {
			windowClassic(room, name)
		}
		return room
	}
}
