/*
 * Builds the rooms of a house with classic living rooms above two ground rooms whose opening hours
 * are picked at random each time rooms are added. Four living rooms have one window each and a
 * fifth has two. The first ground room owns window w7 and the street door kept in door, and the
 * second owns windows w8 to w10.
 */
package app.town.houses

import app.common.FloatRange
import app.random.RandomUtil
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room
import rs.lib.mp.pixi.PointF2

class FlatHouse(path: String, scale: Float) : TownHouse(path, scale) {
    /**
     * Set only inside doAddRooms; reading it before rooms are added throws.
     */
    lateinit var door: TownDoor

    override fun doAddRooms() {
        val f = townHouse.townRoomFactory
        f.livingClassic("w1")
        f.livingClassic("w2")
        f.livingClassic("w3")
        f.livingClassic("w4")
        run {
            val room = f.livingClassic()
            f.addSimpleWindow(room, "w5")
            f.addSimpleWindow(room, "w6")
        }

        run {
            // Shop rooms take slightly random hours each time, waking 8.5 to 9.1 and sleeping 19 to
            // 19.5.
            val room = Room(this, 2)
            room.wakeTime = RandomUtil.randomInRange(shopSizeSmall)
            room.sleepTime = RandomUtil.randomInRange(shopSizeLarge)
            val window = NightWindow(room, "w7")
            room.addChild(window)
            val door = TownDoor(room)
            door.openSoundName = "door_open-02"
            door.closeSoundName = "door_close-02"
            // The point where people enter, in unscaled coordinates (180, 1157) multiplied by
            // vectorScale.
            door.enterScreenPoint = PointF2((180 * vectorScale), (1157 * vectorScale))
            val doorController = door.controller
            // The door swings open at most 120 degrees.
            doorController.setMaxRotation(120f)
            doorController.setSide(2)
            room.addChild(door)
            this.door = door
        }

        run {
            val room = Room(this, 2)
            room.wakeTime = RandomUtil.randomInRange(shopSizeSmall)
            room.sleepTime = RandomUtil.randomInRange(shopSizeLarge)
            room.addChild(NightWindow(room, "w8"))
            room.addChild(NightWindow(room, "w9"))
            room.addChild(NightWindow(room, "w10"))
        }
    }

    companion object {
        /**
         * Despite their names, both ranges hold hours: the first is used for wake times and the
         * second for sleep times.
         */
        private val shopSizeSmall = FloatRange(8.5f, 9.1f)
        private val shopSizeLarge = FloatRange(19f, 19.5f)
    }
}
