/*
 * Builds the school. A garland lamp is added at construction, then ten classic living rooms with
 * three extra windows, an attic, and a ground room with two doors. Every living room gets its
 * light chance through addLivingRoom. Light schedules depend on the day: on weekends the wake and
 * sleep times are cleared and no light is forced on, while on weekdays the wake and sleep hours
 * are drawn from fixed ranges.
 */
package app.town

import app.common.FloatRange
import app.random.RandomUtil.randomInRange
import sky.light.GarlandLamp
import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.house.Room

class SchoolHouse(path: String, width: Float): TownHouse(path, width) {
    private lateinit var door1: TownDoor
    private lateinit var door2: TownDoor

    init {
        val light = GarlandLamp("garland")
        light.setDistance(310f)
        light.setStyle(2)
        light.phase = 0x1388
        light.setContrast(0.6f)
        add(light)
    }

    private fun addLivingRoom(name: String): Room {
        val factory: TownRoomFactory = townHouse.townRoomFactory
        val room  = factory.livingClassic(name)
        // Every living room made through this helper gets the same light chance settings.
        room.light.setChance(0.9f, 1500000L)
        return room
    }

    override fun doAddRooms() {
        val factory: TownRoomFactory = townHouse.townRoomFactory
        val room1 = addLivingRoom("w1")
        room1.addChild(NightWindow(room1, "w2"))
        addLivingRoom("w3")
        addLivingRoom("w4")
        addLivingRoom("w5")
        addLivingRoom("w6")
        addLivingRoom("w7")
        val room8 = addLivingRoom("w8")
        factory.windowClassic(room8, "w9")
        var room = addLivingRoom("w10")
        room.addChild(NightWindow(room, "w11"))
        addLivingRoom("w12")
        addLivingRoom("w13")


        factory.atticClassic("w14")

        // Builds the ground room that holds both doors; the room variable is reused for it after
        // w10.
        room = Room(this, 1)

        door1 = TownDoor(room, "door1")
        door1.openSoundName = "door_open-01"
        door1.closeSoundName = "door_close-03"
        door1.enterScreenPoint = PointF2(798 * getVectorScale(), getVectorScale() * 1040)
        door1.enterRadius = 4
        door1.controller.setMaxRotation(120f)
        door1.controller.setSide(1)
        room.addChild(door1)

        door2 = TownDoor(room, "door2")
        door2.openSoundName = "door_open-02"
        door2.closeSoundName = "door_close-02"
        door2.enterScreenPoint = PointF2(834 * getVectorScale(), 1040 * getVectorScale())
        door2.enterRadius = 4
        door2.controller.setMaxRotation(120f)
        door2.controller.setSide(2)
        room.addChild(door2)


    }

    override fun doRandomiseWakeSleep(room: Room) {
        val light = room.light
        if (getContext().day.isWeekend()) {
            light.timeWake = Float.NaN
            light.timeSleep = Float.NaN
            light.isAlwaysOn = false
        } else {
            // Wake times fall between 8 and 8.1 and sleep times between 15 and 17. The % 24 keeps
            // any value below 24, so 16.5 stays 16.5.
            light.timeWake = randomInRange(wakeRange) % 24
            light.timeSleep = randomInRange(sleepRange) % 24
            // About one weekday room in twenty is kept lit the whole time.
            light.isAlwaysOn = Math.random() < 0.05f
        }
    }

    companion object {
        private val wakeRange = FloatRange(8f, 8.1f)
        private val sleepRange = FloatRange(15f, 17f)

    }
}
