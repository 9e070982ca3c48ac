package app.landscape.buildings

import app.common.FloatRange
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.DaylightTintPart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class StreetArea(private val streetLife: StreetLife) : LandscapePart(null) {

    lateinit var street: Street

    lateinit var bench: BenchPart

    lateinit var house: AtticHouse

    lateinit var doorLocation: DoorLocation

    lateinit var gateLocation: StreetAreaGate
    lateinit var menController: BenchSitController

    override fun doInit() {
        val scale = vectorScale
        val baseLine = 245f
        house = AtticHouse("first_line_house_2", baseLine)
        add(house)
        house.isVisible = isVisible

        // With a scale of 1 the bench sits at depth about 930.1 and seat screen y 1101, and covers
        // screen x from 170 to 190.
        bench = BenchPart("bench1", baseLine, 2)
        bench.z = 930.0968f * scale
        bench.pseudoZ = bench.z
        bench.seatScreenY = 1101 * scale
        bench.screenXRange = FloatRange(170 * scale, 190 * scale)
        add(bench)

        val fence2 = SnowGroundPart("fence2", baseLine)
        // fence2 and fence3 share the 860 times scale depth that doStart also gives the
        // controller, while fence5 keeps its default.
        val z = 860f * scale
        fence2.pseudoZ = z
        add(fence2)

        val fence3 = SnowGroundPart("fence3", baseLine)
        fence3.pseudoZ = z
        add(fence3)

        val fence4 = SnowGroundPart("fence4", baseLine)
        fence4.pseudoZ = 974 * scale
        add(fence4)

        val fence5 = SnowGroundPart("fence5", baseLine)
        add(fence5)

        val shadow = DaylightTintPart("shadow", baseLine)
        shadow.pseudoZ = 852 * scale
        add(shadow)
    }

    override fun doStart() {
        gateLocation = StreetAreaGate(this, "area2")
        streetLife.addGateLocation(gateLocation)

        doorLocation = DoorLocation(streetLife, house.door, "area2.house.door")
        streetLife.addEntranceLocation(doorLocation)

        streetLife.addBench(bench)

        val menController = BenchSitController(street, bench, doorLocation, gateLocation, 860 * vectorScale)
        this.menController = menController
        menController.install()
    }
}
