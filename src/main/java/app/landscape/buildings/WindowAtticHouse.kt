/*
 * Builds an attic house. doAddRooms creates the attic and living rooms through the room factory
 * and adds a night window to w1. It puts windows w5 and w7 on the rooms made for w4 and w6, then
 * places the entry door on a Room built directly rather than by the factory.
 */
package app.landscape.buildings

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class WindowAtticHouse(path: String, f: Float) : TownHouse(path, f) {
    lateinit var door: TownDoor

    override fun doAddRooms() {
        val np = townHouse.townRoomFactory
        val atticHouse = np.atticClassic("w1")
        val nightWindow = NightWindow(atticHouse, "w2"
        )
        atticHouse.addChild(nightWindow)
        np.atticClassic("w3")
        val s1 = np.livingClassic("w4")
        np.windowClassic(s1, "w5")
        val s2 = np.livingClassic("w6")
        np.windowClassic(s2, "w7")
        np.livingClassic("w8")
        np.livingClassic("w9")

        val houseDoorBottom = Room(this, 1)
        val houseDoor = TownDoor(houseDoorBottom)
        this.door = houseDoor

        houseDoor.openSoundName = "door_open-01"
        houseDoor.closeSoundName = "door_close-01"
        houseDoor.enterScreenPoint = PointF2(1103f * vectorScale, 1103f * vectorScale)
        houseDoor.enterRadius = 8
        houseDoor.controller.setMaxRotation(120f)
        houseDoor.controller.setSide(2)
        // The door is added through the field assigned just above, so this line depends on that
        // assignment running first.
        houseDoorBottom.addChild(door)
    }
}
