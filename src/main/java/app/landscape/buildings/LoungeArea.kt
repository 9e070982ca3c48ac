package app.landscape.buildings

import app.common.FloatRange
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class LoungeArea(private val streetLife: StreetLife) : LandscapePart(null) {

    lateinit var street: Street

    lateinit var bench: BenchPart

    lateinit var house: EmptyLivingHouse

    lateinit var doorLocation: DoorLocation

    lateinit var gateLocation: LoungeGate
    lateinit var menController: BenchSitController

    override fun doInit() {
        val baseLine = 245f
        house = EmptyLivingHouse("first_line_house_3", baseLine)
        add(house)
        house.isVisible = isVisible

        // Bench depth and screen positions are multiplied by vectorScale. With a scale of 1 the
        // bench sits at depth about 929.1 and seat screen y 1106, and spans screen x from 844 to
        // 873.
        val scale = vectorScale
        bench = BenchPart("loungePlace", baseLine, 2)
        bench.z = 929.0968f * scale
        bench.pseudoZ = bench.z
        bench.seatScreenY = 1106 * scale
        bench.screenXRange = FloatRange(844 * scale, 873 * scale)
        add(bench)
        add(SnowGroundPart("bush2", baseLine))
        add(PostboxPart("postbox", baseLine))
        add(SnowGroundPart("grill", baseLine))
        add(SnowGroundPart("pool", baseLine))

        val im5 = SnowGroundPart("thuya4", baseLine)
        add(im5)

        val im6 = SnowGroundPart("thuya5", baseLine)
        add(im6)

        val im7 = SnowGroundPart("thuya6", baseLine)
        add(im7)

        val fence6 = SnowGroundPart("fence6", baseLine)
        // fence6 and fence8 share this depth, the same 860 times scale that doStart hands to the
        // bench controller.
        val z = 860f * scale
        fence6.pseudoZ = z
        add(fence6)

        val fence7 = SnowGroundPart("fence7", baseLine)
        fence7.pseudoZ = 974 * scale
        add(fence7)

        val fence8 = SnowGroundPart("fence8", baseLine)
        fence8.pseudoZ = z
        add(fence8)

        add(SnowGroundPart("fence9", baseLine))
    }

    override fun doStart() {
        gateLocation = LoungeGate(this, "area3")
        streetLife.addGateLocation(gateLocation)

        doorLocation = DoorLocation(streetLife, house.door, "area3.house.door")
        streetLife.addEntranceLocation(doorLocation)

        streetLife.addBench(bench)

        val menController = BenchSitController(street, bench, doorLocation, gateLocation, 860 * vectorScale)
        menController.install()
        this.menController = menController
    }
}
