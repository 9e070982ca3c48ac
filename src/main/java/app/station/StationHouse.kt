/*
 * Builds the station building. The constructor attaches a clock, a flower bed, a name label and
 * three boards drawn with the "light" material. Later, doAddRooms asks the house's room factory
 * for four classic living rooms and hangs doors on three of them. The door fields stay unset until
 * doAddRooms has run.
 */
package app.station

import rs.lib.mp.pixi.PointF2
import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class StationHouse(path: String, z: Float) : TownHouse(path, z) {

    /**
     * Assigned only in doAddRooms, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door1: TownDoor
    lateinit var door2: TownDoor
    lateinit var door3: TownDoor

    init {
        var part: ClockPart = ClockPart("clock", 170f)
        add(part)
        var part2 = SnowGroundPart("flowers_center", 170f)
        add(part2)
        add(InfoLabel("name_board", 170f))
        var part3 = SnowGroundPart("board1", 170f)
        part3.material = "light"
        add(part3)
        part3 = SnowGroundPart("board2", 170f)
        part3.material = "light"
        add(part3)
        part3 = SnowGroundPart("board3", 170f)
        part3.material = "light"
        add(part3)
    }

    override fun doAddRooms() {
        val factory = townHouse.townRoomFactory
        var room = factory.livingClassic("w1")
        door1 = TownDoor(room, "door1")
        door1.openSoundName = "door_open-01"
        door1.closeSoundName = "door_close-01"
        // The entry point is scaled like the art: for example, vectorScale 0.5 puts door1's entry
        // at (226.5, 578).
        door1.enterScreenPoint = PointF2(453f * vectorScale, 1156f * vectorScale)
        door1.enterRadius = 8
        door1.controller.setMaxRotation(120f)
        door1.controller.setSide(1)
        room.addChild(door1)
        // Room w2 is created but gets no door, so its result is not kept.
        factory.livingClassic("w2")
        room = factory.livingClassic("w3")
        // door3 goes on w3 and door2 on w4, so the door numbers do not follow room order.
        door3 = TownDoor(room, "door3")
        door3.openSoundName = "door_open-01"
        door3.closeSoundName = "door_close-01"
        door3.enterScreenPoint = PointF2(753f * vectorScale, 1156f * vectorScale)
        door3.enterRadius = 8
        door3.controller.setMaxRotation(120f)
        door3.controller.setSide(2)
        room.addChild(door3)
        room = factory.livingClassic("w4")
        door2 = TownDoor(room, "door2")
        door2.openSoundName = "door_open-02"
        door2.closeSoundName = "door_close-02"
        door2.enterScreenPoint = PointF2(660f * vectorScale, 1156f * vectorScale)
        door2.enterRadius = 20
        // door2 limits both leftController and controller to 100 degrees, and its enterRadius of
        // 20 is wider than the 8 used by the other two doors.
        door2.leftController.setMaxRotation(100f)
        door2.controller.setMaxRotation(100f)
        door2.controller.setSide(2)
        room.addChild(door2)
    }
}
