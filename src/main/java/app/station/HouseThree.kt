/*
 * Defines a town house with three rooms, a door on the empty room w3, and two tappable ground
 * parts whose taps start effects through the station landscape's effect controller. Rooms are
 * built in doAddRooms. The tappable parts are built in doInit, after the base initialization. Each
 * listener is held in a field and added to its part's tap signal.
 */
package app.station

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import yo.lib.gl.town.house.TownDoor
import yo.lib.gl.town.house.TownHouse
import yo.lib.gl.town.house.TownRoomFactory
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class HouseThree(path: String, distance: Float) : TownHouse(path, distance) {
    lateinit var door: TownDoor
    private val cockTapListener = EventListener<PixiEvent> { startCock() }
    private val scissorsTapListener = EventListener<PixiEvent> { startScissors() }

    override fun doAddRooms() {
        var f: TownRoomFactory = townHouse.townRoomFactory
        f.livingEmpty("w1")
        f.livingClassic("w2")
        var w3 = f.livingEmpty("w3")
        var door = TownDoor(w3)
        this.door = door
        door.openSoundName = "door_open-03"
        door.closeSoundName = "door_close-03"
        door.enterScreenPoint = PointF2(383 * this.getVectorScale(), 1154 * this.getVectorScale())
        door.enterRadius = 8
        // This door swings at most 90 degrees, less than the doors of the other houses.
        door.controller.setMaxRotation(90f)
        door.controller.setSide(1)
        w3.addChild(door)
    }

    override fun doInit() {
        super.doInit()

        // Both tappable parts sit at the house's own distance.
        var f = this.getDistance()
        var cock = SnowGroundPart("cock", f)
        cock.interactive = true
        // At vector scale 2, size is 200, so each hit rect spans -100 to 100 on both axes.
        var size = 100 * this.getVectorScale()
        // Square hit area centered on the part
        cock.hitRect = Rect2((-size) / 2, (-size) / 2, size.toFloat(), size.toFloat())
        cock.onTap.add(this.cockTapListener)
        this.add(cock)

        var scissors = SnowGroundPart("scissors", f)
        scissors.interactive = true
        scissors.hitRect = Rect2((-size) / 2, (-size) / 2, size.toFloat(), size.toFloat())
        scissors.onTap.add(this.scissorsTapListener)
        this.add(scissors)
    }

    /**
     * Casts the landscape to StationLandscape2, so a tap on any other landscape type throws
     * ClassCastException.
     */
    private fun startCock() {
        ((this.getLandscape() as StationLandscape2)).effectController.startCock()
    }

    private fun startScissors() {
        ((this.getLandscape() as StationLandscape2)).effectController.startScissors()
    }
}
