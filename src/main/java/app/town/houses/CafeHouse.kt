/*
 * Builds the cafe house. A balcony landscape part is added at construction. doAddRooms creates
 * seven classic living rooms for w1 to w7, then the cafe room with night window w8, and attaches
 * the front door to that room.
 */
package app.town.houses

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class CafeHouse(path: String, scale: Float) : TownHouse(path, scale) {
    private val extras = BalconyLandscapePart()
    /**
     * Other code can read it, but only doAddRooms sets it; like door, it throws if read before the
     * rooms are added.
     */
    lateinit var cafeRoom: Room
        private set

    lateinit var door: TownDoor

    init {
        add(extras)
    }

    override fun doAddRooms() {
        val townRoomFactory = townHouse.townRoomFactory
        townRoomFactory.livingClassic("w1")
        townRoomFactory.livingClassic("w2")
        townRoomFactory.livingClassic("w3")
        townRoomFactory.livingClassic("w4")
        townRoomFactory.livingClassic("w5")
        townRoomFactory.livingClassic("w6")
        townRoomFactory.livingClassic("w7")
        cafeRoom = Room(this, 2).apply {
            this@CafeHouse.cafeRoom = this
            // Fixed hours, unlike the houses here that draw theirs from ranges.
            wakeTime = 9.0f
            sleepTime = 1.0f
            addChild(NightWindow(this, "w8"))
        }
        door = TownDoor(cafeRoom).apply {
            openSoundName = "door_open-02"
            closeSoundName = "door_close-01"
            enterScreenPoint =
                PointF2(450f * vectorScale, 1147f * vectorScale)
            controller.setMaxRotation(120f)
            controller.setSide(2)
            cafeRoom.addChild(this)
        }
    }
}
