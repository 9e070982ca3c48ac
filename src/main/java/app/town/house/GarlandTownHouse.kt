/*
 * Defines a town house with chimney smoke, two garland lamps and a clock, and fills it with named
 * rooms, windows and two entrance doors. The constructor adds the decorations. doAddRooms builds
 * the rooms through the house's room factory. The doors sit in public lateinit fields that are
 * assigned only once doAddRooms has run.
 */
package app.town.house

import sky.light.GarlandLamp
import yo.lib.gl.town.clock.ClockPart
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.mp.gl.house.NightWindow
import yo.lib.mp.gl.landscape.parts.ChimneySmoke
import rs.lib.mp.pixi.PointF2

class GarlandTownHouse(path: String) : TownHouse(path, 310f) {
    
    lateinit var door1: TownDoor
    lateinit var door2: TownDoor

    init {
        ChimneySmoke.spawn(this, 228f, 6f, distance)

        // Adds two garlands at the same distance of 310 as the house. The first uses style 2; the
        // second uses style 4 with speed 0.5.
        val garlandStatic = GarlandLamp("garlandStatic")
        garlandStatic.distance = 310f
        garlandStatic.setStyle(2)
        add(garlandStatic)
        
        val garland = GarlandLamp("garland")
        garland.distance = 310f
        garland.setStyle(4)
        garland.speed = 0.5f
        add(garland)

        val clock = ClockPart("clock", 310f)
        add(clock)
    }

    override fun doAddRooms() {
        val f = townHouse.townRoomFactory

        val w1 = f.atticClassic("w1"); w1.addChild(NightWindow(w1, "w2"))
        f.atticClassic("w3")
        f.livingClassic("w4")
        val w5 = f.livingClassic("w5"); f.windowClassic(w5, "w6")

        val w7 = f.livingClassic("w7"); f.windowClassic(w7, "w8"); f.windowClassic(w7, "w9")

        val w10 = f.livingClassic("w10"); f.windowClassic(w10, "w11")

        val w12 = f.livingClassic("w12"); f.windowClassic(w12, "w13")

        val w14 = f.livingClassic("w14")
        // Enter points are given in unscaled coordinates and multiplied by vectorScale. Both doors
        // belong to room w14 and use side 2. door1 has the larger enter radius, and only door2
        // limits its rotation to 120.
        door1 = TownDoor(w14, "door1").apply {
            openSoundName = "door_open-02"
            closeSoundName = "door_close-01"
            enterScreenPoint = PointF2(552f * vectorScale, 1030f * vectorScale)
            enterRadius = 8
            controller.setSide(2)
        }
        w14.addChild(door1)

        door2 = TownDoor(w14, "door2").apply {
            openSoundName = "door_open-02"
            closeSoundName = "door_close-01"
            enterScreenPoint = PointF2(594f * vectorScale, 1030f * vectorScale)
            enterRadius = 4
            controller.setMaxRotation(120f)
            controller.setSide(2)
        }
        w14.addChild(door2)

        f.windowClassic(f.livingClassic("w15"), "w16")
    }
}
