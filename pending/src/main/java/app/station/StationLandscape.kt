package app.station

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

/**
 * Builds the whole station row at one distance; the order of add calls sets the order of the
 * children.
 */
class StationLandscape(private var streetLife: StreetLife, private var street: Street) : LandscapePart() {
    private var houseSix: HouseSix
    private var tower: EmptyTownHouse
    var houseOne: HouseOne
        private set
    var houseTwo: HouseTwo
        private set
    var houseThree: HouseThree
        private set
    var terminal: StationHouse
        private set
    var houseFour: HouseFour
        private set
    var houseFive: HouseFive
        private set
    private var houseSeven: HouseSeven

    companion object {}

    init {
        // Every part shares distance 170 so they sit in one depth layer.
        var f = 170f
        // The barrel is added first, before any house.
        var barrel = SnowGroundPart("barrel", f)
        this.add(barrel)
        this.houseOne = HouseOne("house1", f)
        this.add(this.houseOne)
        this.houseOne.setVisible(true)
        this.houseTwo = HouseTwo("house2", f)
        this.add(this.houseTwo)
        this.houseTwo.setVisible(true)
        this.houseThree = HouseThree("house3", f)
        this.add(this.houseThree)
        this.houseThree.setVisible(true)
        // The terminal sits between houses three and four, matching the left-to-right order of the
        // add calls.
        this.terminal = StationHouse("terminal", f)
        this.add(this.terminal)
        this.terminal.setVisible(true)
        this.houseFour = HouseFour("house4", f)
        this.add(this.houseFour)
        this.houseFour.setVisible(true)
        this.houseFive = HouseFive("house5", f)
        this.add(this.houseFive)
        this.houseFive.setVisible(true)
        this.houseSix = HouseSix("house6", f)
        this.add(this.houseSix)
        this.houseSix.setVisible(true)
        // The tower has no room setup of its own and is added between houses six and seven.
        this.tower = EmptyTownHouse("tower", f)
        this.add(this.tower)
        this.tower.setVisible(true)
        this.houseSeven = HouseSeven("house7", f)
        this.add(this.houseSeven)
        this.houseSeven.setVisible(true)
    }

    /**
     * Only delegates to the base class.
     */
    override fun doAttach() {
        super.doAttach()
    }

    override fun doStart() {
        super.doStart()
    }
}
