/*
 * Builds the attic house's rooms and front door. doAddRooms asks townRoomFactory for the attic and
 * living rooms that own windows w1 to w8, then builds one Room holding three night windows and
 * attaches the door to it. Chimney smoke is started once at construction, separately from the
 * rooms.
 */
package app.town.houses

import rs.lib.mp.pixi.PointF2
import app.common.FloatRange
import app.random.random
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.window.TownWindowBox
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room
import yo.lib.mp.gl.landscape.parts.ChimneySmoke

class AtticHouse(path: String, scale: Float) : TownHouse(path, scale) {
    /**
     * Set only inside doAddRooms; reading it before that has run throws, as with any unset
     * lateinit property.
     */
    lateinit var door: TownDoor

    init {
        ChimneySmoke.spawn(this, 71f, 14f, 225f)
    }

    override fun doAddRooms() {
        val townRoomFactory = townHouse.townRoomFactory
        townRoomFactory.atticClassic("w1")
        townRoomFactory.atticClassic("w2")
        townRoomFactory.atticClassic("w3")
        townRoomFactory.livingEmpty("w4")
        val livingRoom = townRoomFactory.livingClassic()
        // Windows w5 and w6 both go into the same living room, and only w6 gets a window box.
        townRoomFactory.addSimpleWindow(livingRoom, "w5")
        val sw = townRoomFactory.addSimpleWindow(livingRoom, "w6")
        TownWindowBox(sw)
        townRoomFactory.livingClassic("w7")
        townRoomFactory.livingClassic("w8")
        // Wake and sleep hours are drawn at random from the ranges below each time rooms are added.
        val room = Room(this, 2).apply {
            wakeTime = baseSize.random()
            sleepTime = ledgeSize.random()
            addChild(NightWindow(this, "w9"))
            addChild(NightWindow(this, "w10"))
            addChild(NightWindow(this, "w11"))
        }
        door = TownDoor(room).apply {
            openSoundName = "door_open-01"
            closeSoundName = "door_close-01"
            // The enter point is given in unscaled units and multiplied by vectorScale, e.g. x =
            // 813 * vectorScale.
            enterScreenPoint =
                PointF2(813f * vectorScale, 1147f * vectorScale)
            controller.setMaxRotation(120f)
            controller.setSide(2)
            room.addChild(this)
        }
    }

    companion object {
        private val baseSize = FloatRange(10.5f, 11f)
        private val ledgeSize = FloatRange(23f, 1f)
    }
}
